/*
 * Checks the tag-manager container. With the tagManager define and an ID, the default container
 * loads at start: containerStringForKey reads its values and gives "" for an unknown key. Without
 * the define, every key reads "". The static container holder is nulled before each test so no
 * earlier test's container is read.
 */
package com.zenvira.compulsive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvira.library.ContainerHolderSingleton;
import com.zenvira.library.CoreActivity;

import org.junit.Before;
import org.junit.Test;

public class TagManagerTest extends CompulsiveTestBase {

    @Before
    public void reset() {
        ContainerHolderSingleton.setContainerHolder(null);
    }

    @Test
    public void defaultContainerLoadsAtStart() {
        start("tagManager,tagManagerID=GTM-X", "");
        assertTrue(ContainerHolderSingleton.getContainerHolder().b().e());
        assertEquals("1", CoreActivity.containerStringForKey("containerVersion"));
        assertEquals("", CoreActivity.containerStringForKey("noSuchKey"));
    }

    @Test
    public void emptyWithoutAContainer() {
        start("", "");
        assertEquals("", CoreActivity.containerStringForKey("containerVersion"));
    }
}
