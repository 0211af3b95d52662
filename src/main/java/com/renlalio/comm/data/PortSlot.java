/*
 * Holds a group, base and slot number, and equates and orders them by those three values.
 */
package com.renlalio.comm.data;

import java.io.Serializable;

public class PortSlot implements Serializable, Comparable {
	private int group;
	private int base;
	private int slot;

	public PortSlot(int... keys) {
		int n = keys.length;
		// Fills from up to three values. None gives (0,1,0), one value v gives (v,1,0), two values
		// a,b give (a,1,b) with the second as the slot, and three or more map in order.
		setAll(Integer.valueOf(n > 0 ? keys[0] : 0), Integer.valueOf(n > 2 ? keys[1] : 1), Integer.valueOf(n > 2 ? keys[2] : n > 1 ? keys[1] : 0));
	}

	public int getGroup() {
		return this.group;
	}

	public int getBase() {
		return this.base;
	}

	public int getSlot() {
		return this.slot;
	}

	public int[] toArray() {
		return new int[]{this.group, this.base, this.slot};
	}

	/**
	 * A null argument leaves that field unchanged; the constructor always passes all three.
	 */
	public void setAll(Integer group, Integer base, Integer slot) {
		if (group != null) {
			this.group = group.intValue();
		}

		if (base != null) {
			this.base = base.intValue();
		}

		if (slot != null) {
			this.slot = slot.intValue();
		}
	}

	public boolean equals(Object obj) {
		if (obj instanceof PortSlot) {
			PortSlot key = (PortSlot)obj;
			return this.group == key.group && this.base == key.base && this.slot == key.slot;
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Packs group into bits 16 and up, base into bits 8-15 and slot into bits 0-7; e.g.
		// (1,2,3) gives 0x10203. The fields stay apart only while base and slot are within 0-255.
		return this.group << 16 | this.base << 8 | this.slot;
	}

	public int compareKeys(PortSlot other) {
		// Subtracts the packed values, so within those ranges group ranks first, then base, then
		// slot.
		return this.hashCode() - other.hashCode();
	}

	public String toString() {
		return "group " + this.group + " base " + this.base + " slot " + this.slot;
	}

	public int compareTo(Object obj) {
		return compareKeys((PortSlot)obj);
	}
}
