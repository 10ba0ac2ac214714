/*
 * Holds a slice of a byte array as buffer, offset and length, referring to the array instead of
 * copying it; size() and getLen() both return len.
 */
package com.lanteza.gocoder.sdk.support.wmstransport.util;

/**
 * Represents an input packet fragment 
 *
 */
public class PacketFragment implements IPacketFragment {

	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public PacketFragment(byte[] buffer, int offset, int len) {
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	/**
	 * Leaves buffer null and offset and len at 0 until the setters fill them.
	 */
	public PacketFragment() {
	}

	/**
	 * Spans the whole array; a null array throws NullPointerException here.
	 */
	public PacketFragment(byte[] buf) {
		this.buffer = buf;
		this.offset = 0;
		this.len = buf.length;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getLen() {
		return len;
	}

	public int getOffset() {
		return offset;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public int size() {
		return len;
	}	
}
