/*
 * Wraps a PortSlot triple (group, base, slot) with two flags. When composed is set, the base
 * counts as 0 in toArray, so equals, hashCode and compareTo treat keys that differ only in base as
 * equal. Arrays.compare orders by group, then effective base, then slot. getSlotsForVersion uses
 * the current link's firmware version to choose between the raw triple and one whose slot is
 * replaced.
 */
package com.renlalio.comm.data;

import com.renlalio.data.VersionId;

import java.io.Serializable;
import java.util.Arrays;

import unnamed.ConnectionRegistry;

public class PortKey implements Serializable, Cloneable, Comparable {
	/**
	 * Shared default of group 0, base 1 and slot 0; because it is composed, its effective base is
	 * 0.
	 */
	private static PortKey DEFAULT = new PortKey(false, true, 0, 1, 0);
	private PortSlot key;
	private boolean composed;
	private boolean extended;

	public static PortKey getDefault() {
		return DEFAULT;
	}

	public PortKey(boolean extended, boolean composed, int... keys) {
		this.extended = extended;
		this.composed = composed;
		this.key = new PortSlot(keys);
	}

	public int[] toArray() {
		return new int[]{this.key.getGroup(), getEffectiveBase(), this.key.getSlot()};
	}

	public int getGroup() {
		return this.key.getGroup();
	}

	public int getBase() {
		return this.key.getBase();
	}

	public int getSlot() {
		return this.key.getSlot();
	}

	public int getEffectiveBase() {
		return this.composed ? 0 : this.key.getBase();
	}

	public int[] getSlotsForVersion() {
		ProjectLink link = ConnectionRegistry.getInstance().getCurrentLink();
		return link == null || new VersionId(link.getFirmwareVersion()).compareTo(new VersionId("1.0.4.46")) >= 0 ? (this.composed ? new int[]{this.key.getGroup(), this.key.getBase(), 128} : (this.extended ? new int[]{this.key.getGroup(), this.key.getBase(), 64} : this.key.toArray())) : this.key.toArray();
	}

	public int hashCode() {
		return Arrays.hashCode(this.toArray());
	}

	public boolean equals(Object obj) {
		return obj instanceof PortKey ? Arrays.equals(this.toArray(), ((PortKey)obj).toArray()) : false;
	}

	public int compareKeys(PortKey other) {
		return Arrays.compare(this.toArray(), other.toArray());
	}

	public String toString() {
		return this.key.toString();
	}

	public int compareTo(Object obj) {
		return compareKeys((PortKey)obj);
	}
}
