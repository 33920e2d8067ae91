/*
 * Plain data holders: a base entry with an integer key, label, priority and enabled flag (false by
 * default), and a subclass that adds one extra string.
 */
package com.ralverio.nasneaccess.common;

public class EntryModels
{
    public static class BaseEntry
    {
        public int key;
        public String label;
        public boolean enabled = false;
        public int priority = 0;

        public BaseEntry(int key, String label, int priority)
        {
            this.key = key;
            this.label = label;
            this.priority = priority;
        }
    }

    public static class NamedEntry extends BaseEntry
    {
        public String extra;

        public NamedEntry(int key, String label, int priority, String extra)
        {
            super(key, label, priority);
            this.extra = extra;
        }
    }
}
