/*
 * Holds one device to load as an immutable key, type, address, optional label and encrypted flag,
 * on top of the time, conflict policy, priority and flags kept by PrioritizedTask, which orders
 * tasks by time.
 */
package com.draratro.dali.telepathyandroidclientlibrary.loading;

public class DeviceRequest extends PrioritizedTask {

    private final String key;
    private final String type;
    private final String address;

	public boolean isEncrypted() {
		return encrypted;
	}

	private final String label;

	private final boolean encrypted;

	public DeviceRequest(String key, String type, String address, String label,
                         long time, ConflictPolicy policy, int priority, int flags, boolean encrypted) {
        super(time, policy, priority, flags);
        // Key, type and address must be non-null because equals dereferences them; label may be
        // null.
        if (key == null || type == null || address == null) throw new IllegalArgumentException("args must not be null");
        this.key = key;
        this.type = type;
        this.address = address;
        this.label = label;
		this.encrypted = encrypted;
	}

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Compares key, type, address and label, with null labels counting as equal. Encrypted is not
     * compared. Passing an object that is not a DeviceRequest returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceRequest)) return false;
        DeviceRequest that = (DeviceRequest) obj;
        // The inherited time, sequence, priority, policy and flags are ignored too, so two
        // requests created at different moments for the same device compare equal.
        return this.getKey().equals(that.getKey()) &&
                this.getType().equals(that.getType()) &&
                this.getAddress().equals(that.getAddress()) &&
                (this.getLabel() == null ? that.getLabel() == null : this.getLabel().equals(that.getLabel()));
    }

    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return -1;
    }
}
