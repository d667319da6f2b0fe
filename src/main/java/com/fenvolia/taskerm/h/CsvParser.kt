/*
 * Parses CSV text that passes CsvValidator and answers TextBase lookups by column. The text is
 * split into lines, and the first line is the header. A key is either a one-based column number or
 * a header name. findColumn resolves it, and splitFields cuts each line while keeping quoted
 * separators.
 */
package com.fenvolia.taskerm.h

import com.fenvolia.taskerm.util.TextBase

class CsvParser(stringToParse: String) : TextBase(stringToParse) {

    private val lines: List<String>
    private val header: String?
    private val separator: Char

    init {
        if (!CsvValidator.isValid(stringToParse)) {
            throw RuntimeException("Invalid CSV text")
        }
        lines = stringToParse.split("\n")
        header = lines.getOrNull(0)
        // The separator is chosen from the header alone: "a;b,c" gives ','; a header with no comma
        // gives ';'.
        separator = if (header?.contains(",") == true) ',' else ';'
    }

    fun getHeader(): String? = header

    private fun findColumn(key: String): CsvColumn? {
        // A numeric key is one-based and reads every line, header included: "2" gives index 1.
        var index = key.toIntOrNull()
        if (index != null) {
            return CsvColumn(index - 1, lines)
        }
        // A name key is matched against the trimmed header fields, and its column reads only the
        // data rows.
        index = keys?.indexOf(key)
        if(index == null || index < 0) return null
        return CsvColumn(
            index,
            lines.drop(1)
        )
    }

    override fun getValue(key: String): Any? {
        val column = findColumn(key)
        if (column != null) {
            // Uses only the column's first line and gives null if that line has too few fields.
            return column.values.firstOrNull()?.let { splitFields(it).getOrNull(column.index) }
        }
        return null
    }

    override fun getValues(key: String): List<Any> {
        val column = findColumn(key) ?: return listOf()
        // A missing field becomes "", so the result has one entry per line.
        return column.values.map { splitFields(it).getOrNull(column.index) ?: "" }
    }

    private fun splitFields(line: String): List<String> {
        return if (!line.contains("\"")) {
            line.split(separator)
        } else {
            // Only split on separators that are outside of quoted sections
            val fields = ArrayList<String>()
            var outsideQuotes = true
            var lastSplit = 0
            // Each double quote toggles outsideQuotes.
            for (i in 0 until line.length) {
                // With ',', the line a,"b,c",d gives a, "b,c" and d.
                if (line[i] == separator && outsideQuotes) {
                    fields.add(line.substring(lastSplit, i))
                    lastSplit = i + 1
                } else if (line[i] == '"') {
                    outsideQuotes = !outsideQuotes
                }
            }
            fields.add(line.substring(lastSplit))
            // Removes only the outer pair of quotes, so "b,c" becomes b,c.
            fields.map { if (it.startsWith("\"") && it.endsWith("\"")) it.substring(1, it.length - 1) else it }
        }
    }

    /**
     * Computed on first access; trimming lets the header " name" match the key "name".
     */
    val keys: List<String>? by lazy {
        header?.let {
            splitFields(it).map { it.trim() }
        }
    }
}
