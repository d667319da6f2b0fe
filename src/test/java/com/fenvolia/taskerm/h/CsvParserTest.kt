/*
 * Tests a parser over whole CSV text. Columns are read by header name or by 1-based column number,
 * quoted fields may contain the separator, a header without commas switches the separator to
 * semicolons, and an unclosed quote throws.
 */
package com.fenvolia.taskerm.h

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CsvParserTest {
    @Test
    fun readsColumnsByNameAndNumber() {
        val csv = CsvParser("name,city\nann,\"Rome, Italy\"\nbob,Oslo")
        assertEquals("name,city", csv.getHeader())
        assertEquals(listOf("name", "city"), csv.keys)
        // getValue reads the first data row, so city gives the quoted field with its comma kept
        // inside it.
        assertEquals("Rome, Italy", csv.getValue("city"))
        assertEquals(listOf("ann", "bob"), csv.getValues("name"))
        // a number reads the header line too
        assertEquals(listOf("city", "Rome, Italy", "Oslo"), csv.getValues("2"))
        assertNull(csv.getValue("missing"))
    }

    @Test
    fun quotedLineEndingInSeparatorHasEmptyLastField() {
        val csv = CsvParser("a,b,c\n\"x,y\",2,")
        assertEquals("2", csv.getValue("b"))
        assertEquals("", csv.getValue("c"))
    }

    @Test
    fun semicolonWhenHeaderHasNoComma() {
        val csv = CsvParser("a;b\n1;2")
        assertEquals("2", csv.getValue("b"))
    }

    @Test(expected = RuntimeException::class)
    fun invalidTextThrows() {
        CsvParser("a,\"b\n1,2")
    }
}
