/*
 * Tests AudioCacheMap by itself under Robolectric. One test fills a map of capacity 2 with kept
 * items and checks which entries drop out, and when the delete callback runs and the cached file
 * goes. The other writes a map to a byte stream, reads it into a new map, and checks that a
 * malformed line makes the read throw IOException.
 */
package com.zaldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void theLeastRecentlyUsedItemGoesWithItsFilePastCapacity() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // The callback records each call as "uri done", so the exact order of deletions can be
        // compared.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, done) -> deleted.add(fromUri + " " + done));
        // The cache directory must exist before createNewFile below, which throws IOException when
        // the parent folder is missing.
        new File(map.getCacheDirectory()).mkdirs();
        File oldest = new File(map.getCachePath("http://host/a.mp3"));
        oldest.createNewFile();
        assertTrue(oldest.getPath(), oldest.exists());
        map.setItemKeep("http://host/a.mp3", true);
        map.setItemKeep("http://host/b.mp3", true);
        assertTrue(map.isCached("http://host/a.mp3"));

        // A third item past capacity 2: the isCached call above touched a, so b is the one
        // expected to drop.
        map.setItemKeep("http://host/c.mp3", true);

        assertFalse(map.isTracked("http://host/b.mp3"));
        assertTrue(map.isTracked(map.getFileName("http://host/a.mp3")));
        // b never had a file, and the list is expected to stay empty here.
        assertEquals(List.of(), deleted);

        // Two more items push a out too; its callback reports done as true, and its file is
        // removed.
        map.setItemKeep("http://host/d.mp3", true);
        map.setItemKeep("http://host/e.mp3", true);
        assertEquals(List.of("http://host/a.mp3 true"), deleted);
        assertFalse(oldest.exists());
    }

    @Test
    public void itemsReadBackAsWrittenAndABadLineFailsTheRead() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemSizeAndStatus("http://host/a.mp3", 42, CacheItem.Status.DOWNLOADED);
        map.setItemKeep("http://host/a.mp3", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        CacheItem item = read.getItem(map.getFileName("http://host/a.mp3"));
        assertEquals(42, item.size);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(read.isCached("http://host/a.mp3"));

        try
        {
            // Fields are separated by tabs, and the size field here reads "big" instead of a
            // number.
            read.readFrom(new ByteArrayInputStream("http://host/b.mp3\tb.mp3\tbig\tREADY\tfalse\t\n".getBytes()));
            throw new AssertionError("read a bad line");
        }
        catch (IOException expected)
        {
        }
    }
}
