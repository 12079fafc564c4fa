/*
 * Reads chosen fixed-size pages of a binary stream into memory up front, then serves little-endian
 * floats from them by position. The constructor walks the page table in order: it moves forward in
 * the stream to each page start and reads up to pageSize bytes. readFloats finds pages with a
 * binary search over their start offsets and copies floats across page boundaries. Page-table
 * offsets must ascend and must not overlap, because the stream only moves forward and the search
 * depends on sorted starts.
 */
package com.zallalia.fastlikeafox.resources;

import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class PagedBinaryFile {
    Tracing mTracing;

    /**
     * One loaded page: offset is its byte position in the stream, data holds its bytes, and
     * floatData is a little-endian float view over the same array.
     */
    class Page {
        public long offset;
        public byte[] data;
        public FloatBuffer floatData;
    }

    private int mPageSize;
    /**
     * Pages in page-table order, which findPageForOffset requires to be ascending.
     */
    private Page[] mPages;

    public PagedBinaryFile(InputStream in, int pageSize, long[] pageTable) throws IOException {
        mPageSize = pageSize;
        mPages = new Page[pageTable.length];
        mTracing = PlatformUtil.getInstance().getTracing();

        // Stream position in bytes, updated after every skip and read so that each page start can
        // be reached by a relative seek.
        long currentOffset = 0;
        for (int i = 0; i < pageTable.length; i++) {
            mTracing.begin("PagedBinaryFile.loadPage");
            // Seek in the file
            long seekDistance = pageTable[i] - currentOffset;
            // skip may move less than asked or return 0, so this loops until the distance is
            // covered or skip stops making progress.
            while (seekDistance > 0) {
                long seekAmount = in.skip(seekDistance);
                if (seekAmount <= 0)
                    break;
                seekDistance -= seekAmount;
            }

            // Whatever skip could not cover is consumed byte by byte; reaching end of stream here
            // means the page start lies beyond the data.
            while (seekDistance > 0) {
                int b = in.read();
                if (b == -1)
                    throw new RuntimeException("Failed to seek in binary data file");

                seekDistance--;
            }

            Page page = new Page();
            page.offset = pageTable[i];
            page.data = new byte[pageSize];

            // Load the page data
            int remaining = mPageSize;
            // Tolerates short reads; at end of stream it stops and leaves the rest of the page as
            // zero bytes.
            while (remaining > 0) {
                int amt = in.read(page.data, mPageSize - remaining, remaining);
                if (amt <= 0)
                    break;
                remaining -= amt;
            }
            // Advances by the bytes actually read; for example, a 4096-byte page at offset 8192
            // that received only 1000 bytes leaves the position at 9192.
            currentOffset = pageTable[i] + (mPageSize - remaining);

            ByteBuffer tmp = ByteBuffer.wrap(page.data);
            tmp.order(ByteOrder.LITTLE_ENDIAN);
            page.floatData = tmp.asFloatBuffer();
            mPages[i] = page;
            mTracing.end();
        }
    }

    // TODO: is there something without auto boxing?
    public void readFloats(ArrayList<Float> out, long byteOffset, long floatCount) {
        // byteOffset arrives as a float index and becomes a byte position here. Each outer pass
        // finds the page holding that byte and copies floats until the page ends or the count is
        // met. Example with 4096-byte pages at 0 and 4096, index 1020, count 10: byte 4080 is in
        // page 0, four floats are copied up to byte 4096, then six come from page 1 starting at
        // index 0. A gap between pages throws.
        byteOffset *= 4;
        while (floatCount > 0) {
            Page p = findPageForOffset(byteOffset);
            if (p == null)
                throw new RuntimeException("Unable to find page at offset " + byteOffset);

            // Work out which float in the page to start with.
            int floatIndex = (int)(byteOffset - p.offset) / 4;
            // Copy from the buffer to the output array.
            while (byteOffset < p.offset + mPageSize && floatCount > 0) {
                out.add(p.floatData.get(floatIndex++));
                floatCount--;
                byteOffset += 4;
            }

            // Go round again... doing this while floatCount and move to the next
            // page automatically
        }
    }

    /**
     * Binary search over page starts; returns the page whose range [offset, offset + pageSize)
     * holds the byte, or null if no page does, including when there are no pages.
     */
    private Page findPageForOffset(long offset) {
        int lo = 0;
        int hi = mPages.length - 1;

        while (lo <= hi) {
            int x = (lo + hi) / 2;

            if (offset < mPages[x].offset)
                hi = x - 1;
            else if (offset < mPages[x].offset + mPageSize)
                return mPages[x];
            else
                lo = x + 1;
        }

        return null;
    }	
}
