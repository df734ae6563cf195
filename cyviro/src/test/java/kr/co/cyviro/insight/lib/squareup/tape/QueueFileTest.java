/*
 * Exercises QueueFile, a file-backed first-in first-out queue of byte records. Records added
 * before close come back in order from a new instance opened on the same path. Each remove is also
 * kept for the next instance. Remove on an empty queue throws NoSuchElementException. Records that
 * wrap past the end of the file keep their order when the file has to grow.
 */
package kr.co.cyviro.insight.lib.squareup.tape;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.NoSuchElementException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class QueueFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a record of length bytes, all set to fill cast to a byte, so a record's content shows
     * which one came back; record(2, 3) gives {2, 2, 2}.
     */
    private static byte[] record(int fill, int length) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) fill);
        return data;
    }

    @Test
    public void recordsComeOutInOrderAcrossCloseAndReopen() throws Exception {
        // The file sits in a subdirectory, so the parent is created before QueueFile opens the
        // file there.
        File path = new File(folder.getRoot(), "cyviro/GOAL_FILEdoc.CyviRo");
        path.getParentFile().mkdirs();
        QueueFile queue = new QueueFile(path);
        assertTrue(queue.isEmpty());
        // An empty queue peeks as null, which sets it apart from the zero-length record added
        // below; that record peeks as byte[0].
        assertNull(queue.peek());
        queue.add("{\"a\":1}".getBytes());
        queue.add(record(2, 10000)); // larger than a new file
        queue.add(new byte[0]);
        queue.close();

        // Each reopening reads only what is on disk, so the remove below must have been written
        // for the next instance to start at the large record.
        queue = new QueueFile(path);
        assertArrayEquals("{\"a\":1}".getBytes(), queue.peek());
        queue.remove();
        queue.close();

        queue = new QueueFile(path);
        assertArrayEquals(record(2, 10000), queue.peek());
        queue.remove();
        assertArrayEquals(new byte[0], queue.peek());
        queue.remove();
        assertTrue(queue.isEmpty());
        try {
            queue.remove();
            fail("remove on an empty queue");
        } catch (NoSuchElementException expected) {
        }
        queue.close();

        // After every record is removed, a fresh instance must still see an empty queue, so the
        // emptiness was saved as well.
        queue = new QueueFile(path);
        assertTrue(queue.isEmpty());
        queue.close();
    }

    @Test
    public void aQueueThatWrapsKeepsItsRecordsWhenItGrows() throws Exception {
        File path = new File(folder.getRoot(), "queue");
        QueueFile queue = new QueueFile(path);
        for (int i = 1; i <= 3; i++) {
            queue.add(record(i, 1000));
        }
        queue.remove();
        queue.remove();
        // Records 4 to 6 run past the end of the 4096-byte file and continue after the header;
        // record 7 does not fit, so the file grows with the wrapped records in it.
        for (int i = 4; i <= 7; i++) {
            queue.add(record(i, 1000));
        }
        // Growth is seen only through the file length passing 4096 bytes.
        assertTrue(path.length() > 4096);
        queue.close();

        queue = new QueueFile(path);
        // Record 3 survived the two removes; after reopening, the loop expects 3 and then 4 to 7
        // in order, so both the wrap and the growth kept the order.
        for (int i = 3; i <= 7; i++) {
            assertFalse(queue.isEmpty());
            assertArrayEquals("record " + i, record(i, 1000), queue.peek());
            queue.remove();
        }
        assertTrue(queue.isEmpty());
        queue.close();
    }
}
