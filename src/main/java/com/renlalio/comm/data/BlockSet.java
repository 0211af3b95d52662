package com.renlalio.comm.data;

import java.io.ByteArrayOutputStream;

import unnamed.BlockResponse;

/**
 * The blocks of one data group read one after the other, joined into the group's data.
 */
public class BlockSet
{
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	/** Starts the set at its first block; the block's data is added by append, as any other. */
	public void setFirst(BlockResponse first)
	{
		data.reset();
	}

	public void append(BlockResponse block)
	{
		byte[] bytes = block.getBlock();
		data.write(bytes, 0, bytes.length);
	}

	/** The data of all blocks appended, in order. */
	public byte[] getData()
	{
		return data.toByteArray();
	}
}
