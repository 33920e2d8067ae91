package com.ralverio.nasneaccess.album;

/**
 * Position of an item, given as row and column.
 */
public class ItemPosition
{

    /**
     * -1 marks an unset row or column until the constructor assigns real values.
     */
    public int row      = -1;
    public int column   = -1;

    /**
     * Constructor.
     */
    public ItemPosition(int row, int column)
    {
        this.row = row;
        this.column = column;
    }

}
