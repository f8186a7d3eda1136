/*
 * Checks two edge cases of the file helpers on a fresh temporary folder per test. Tarring a file
 * that doesn't exist gives null. Merging a batch folder that holds only a _SUCCESS file and no
 * parts gives an empty list.
 */
package com.ralrodor.sender.util;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UtilTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void tarOfMissingFileIsNull() {
        assertNull(CommandUtil.tar(dir.getRoot().getPath() + File.separator, "missing.csv"));
    }

    @Test
    public void batchWithoutPartsMergesToNothing() throws Exception {
        dir.newFile("_SUCCESS");
        assertEquals(Collections.emptyList(),
                FileUtil.mergeAndAddTittle("sh/merge.sh", dir.getRoot().getPath() + File.separator, "sh/add_title.sh"));
    }
}
