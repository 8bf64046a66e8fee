/*
 * Builds a fixed-size QR symbol from a string. The string's UTF-8 bytes are framed into 216 data
 * codewords, split into five blocks, given Reed–Solomon parity and interleaved into one codeword
 * stream. For each mask, a fresh Symbol first draws and reserves the function patterns, then
 * snakes the stream through the free cells. encode either keeps the requested mask or scores all
 * eight with penalty and keeps the lowest. The result is indexed [y][x], with true meaning dark,
 * and has no quiet zone.
 */
package ru.rennono.inucar.feature.europrotocol

import kotlin.math.abs
import kotlin.math.max

// QR code, version 10 (57x57), error correction level M, byte mode.
// 216 data codewords across 5 blocks, 26 parity codewords per block.
object EuroInviteQr {
    private const val size = 57
    private const val dataSize = 216
    private const val paritySize = 26

    // Data codewords per block: four blocks of 43 and one of 44.
    // blockSizes[i] is block i's data length.
    private val blockSizes = listOf(43, 43, 43, 43, 44)

    fun encode(link: String, mask: Int? = null): Array<BooleanArray> {
        val data = link.encodeToByteArray()
        // The header and terminator take 3 bytes (4 + 16 + 4 bits), so 213 bytes plus those 3 fill
        // exactly the 216 data codewords.
        require(data.size <= 213)
        // A forced mask must be in 0..7; without one, the mask with the lowest penalty is chosen.
        if (mask != null) require(mask in 0..7)

        val codewords = IntArray(dataSize)
        var bit = 0
        // Writes the low length bits of value, most significant first, OR-ing them into the
        // zero-filled array; bit is always the next free bit position.
        fun append(value: Int, length: Int) {
            for (index in length - 1 downTo 0) {
                if ((value ushr index) and 1 == 1) {
                    codewords[bit / 8] = codewords[bit / 8] or (1 shl (7 - bit % 8))
                }
                bit++
            }
        }
        append(0b0100, 4)
        // The byte count takes 16 bits. For example, a 20-byte link gives 0100 followed by
        // 0000000000010100.
        append(data.size, 16)
        data.forEach { append(it.toInt() and 0xff, 8) }
        // After these zero bits the stream is 24 + 8n bits, which is always whole bytes, so bit /
        // 8 is the first unused codeword. With n = 213 no pad byte is written.
        append(0, 4)
        var pad = 0xec
        for (index in bit / 8 until dataSize) {
            codewords[index] = pad
            pad = if (pad == 0xec) 0x11 else 0xec
        }

        var offset = 0
        // Each block takes the next consecutive slice of codewords in blockSizes order, so offset
        // ends at 216.
        val blocks = blockSizes.map { size ->
            codewords.copyOfRange(offset, offset + size).also { offset += size }
        }
        val ecc = blocks.map(::parity)
        // Interleaving takes codeword index from each block in turn. At index 43 only the fifth
        // block still contributes. Then come 26 rounds of parity, giving 216 + 5 × 26 = 346
        // codewords.
        val stream = buildList {
            for (index in 0 until blockSizes.max()) {
                blocks.forEach { block -> block.getOrNull(index)?.let(::add) }
            }
            for (index in 0 until paritySize) {
                ecc.forEach { add(it[index]) }
            }
        }

        if (mask != null) return candidate(stream, mask)
        // minBy keeps the first of equal penalties, so a tie goes to the lower mask number.
        return (0..7).map { candidate(stream, it) }.minBy(::penalty)
    }

    private fun candidate(stream: List<Int>, mask: Int): Array<BooleanArray> {
        val symbol = Symbol()
        // Function patterns are reserved first, so the payload fills only the remaining cells.
        symbol.functions(mask)
        symbol.payload(stream, mask)
        return symbol.modules
    }

    /**
     * Builds the degree-26 generator as the product of (x + 2^i) for i = 0..25, with coefficients
     * highest degree first and a leading 1. It then divides the data followed by 26 zeros by the
     * generator; the remainder left in the last 26 entries is the parity.
     */
    private fun parity(data: IntArray): IntArray {
        var generator = intArrayOf(1)
        var root = 1
        repeat(paritySize) {
            val next = IntArray(generator.size + 1)
            generator.forEachIndexed { index, coefficient ->
                next[index] = next[index] xor coefficient
                next[index + 1] = next[index + 1] xor multiply(coefficient, root)
            }
            generator = next
            root = multiply(root, 2)
        }
        val shifted = data.copyOf(data.size + paritySize)
        // Each step cancels the leading term at index, so after data.size steps only the remainder
        // is nonzero.
        data.indices.forEach { index ->
            val coefficient = shifted[index]
            if (coefficient != 0) {
                generator.indices.forEach { position ->
                    shifted[index + position] = shifted[index + position] xor multiply(generator[position], coefficient)
                }
            }
        }
        return shifted.copyOfRange(data.size, shifted.size)
    }

    /**
     * Multiplies in GF(256) by shift-and-add, reducing by 285 whenever left reaches bit 8. For
     * example, multiply(128, 2) gives 256 xor 285 = 29.
     */
    private fun multiply(first: Int, second: Int): Int {
        var result = 0
        var left = first
        var right = second
        while (right != 0) {
            if (right and 1 != 0) result = result xor left
            right = right ushr 1
            left = left shl 1
            if (left and 256 != 0) left = left xor 285
        }
        return result
    }

    /**
     * Appends the remainder of value shifted by bits, modulo polynomial. The loop clears only bit
     * positions bits+5 down to bits, so value must fit in six bits. With mask 0 the format word is
     * 0 before the XOR, so it becomes 0x5412.
     */
    private fun bch(value: Int, bits: Int, polynomial: Int): Int {
        var remainder = value shl bits
        for (index in 5 downTo 0) {
            if (remainder and (1 shl (bits + index)) != 0) remainder = remainder xor (polynomial shl index)
        }
        return (value shl bits) or remainder
    }

    /**
     * reserved marks cells owned by function patterns so that payload skips them, which is why
     * functions must run before payload.
     */
    private class Symbol {
        val modules = Array(size) { BooleanArray(size) }
        private val reserved = Array(size) { BooleanArray(size) }

        /**
         * Out-of-range cells are dropped, which lets the finder loops draw their separator ring at
         * -1 and size.
         */
        private fun function(x: Int, y: Int, dark: Boolean) {
            if (x !in 0 until size || y !in 0 until size) return
            modules[y][x] = dark
            reserved[y][x] = true
        }

        fun functions(mask: Int) {
            // Draws the timing patterns on row and column 6, dark at even indices; the finders
            // drawn next overwrite their ends.
            for (index in 0 until size) {
                function(6, index, index % 2 == 0)
                function(index, 6, index % 2 == 0)
            }
            // The finders use Chebyshev distance from each center: rings 0, 1 and 3 are dark, ring
            // 2 is light, and ring 4 is the light separator.
            listOf(3 to 3, size - 4 to 3, 3 to size - 4).forEach { (originX, originY) ->
                for (dx in -4..4) {
                    for (dy in -4..4) {
                        val ring = max(abs(dx), abs(dy))
                        function(originX + dx, originY + dy, ring != 2 && ring != 4)
                    }
                }
            }
            listOf(6, 28, 50).forEach { yCenter ->
                listOf(6, 28, 50).forEach { xCenter ->
                    if (yCenter == 6 && xCenter != 28 || yCenter == 50 && xCenter == 6) return@forEach
                    for (dy in -2..2) {
                        for (dx in -2..2) {
                            function(xCenter + dx, yCenter + dy, max(abs(dx), abs(dy)) != 1)
                        }
                    }
                }
            }

            // Format bits: BCH code of level M (00) and the mask, XOR-ed with 0x5412.
            val format = bch(mask, 10, 0x537) xor 0x5412
            // Bit i of format goes to the i-th cell of each list. The first copy wraps around the
            // top-left finder, skipping the timing cells at index 6.
            val first = (0..5).map { 8 to it } + listOf(8 to 7, 8 to 8, 7 to 8) +
                (9..14).map { 14 - it to 8 }
            val second = (0..7).map { size - 1 - it to 8 } + (8..14).map { 8 to size - 15 + it }
            listOf(first, second).forEach { cells ->
                cells.forEachIndexed { index, (x, y) -> function(x, y, format ushr index and 1 != 0) }
            }
            // Places a fixed dark module at column 8, row 49, after the format bits.
            function(8, size - 8, true)

            // Version 10 gives 18 bits. Bit i goes to column 46 + i % 3, row i / 3, and is also
            // mirrored across the diagonal.
            val version = bch(10, 12, 0x1f25)
            for (index in 0 until 18) {
                val x = size - 11 + index % 3
                val y = index / 3
                val dark = version ushr index and 1 != 0
                function(x, y, dark)
                function(y, x, dark)
            }
        }

        /**
         * Walks two-column strips from the right edge, alternating up and down, right cell before
         * left. At column 6 the strip shifts to columns 5 and 4, so the timing column is never
         * used.
         */
        fun payload(stream: List<Int>, mask: Int) {
            var bit = 0
            var upward = true
            var right = size - 1
            while (right > 0) {
                if (right == 6) right--
                for (row in 0 until size) {
                    val y = if (upward) size - 1 - row else row
                    for (x in right downTo right - 1) {
                        if (reserved[y][x]) continue
                        val dark = stream[bit / 8] ushr (7 - bit % 8) and 1 != 0
                        modules[y][x] = dark xor masked(mask, x, y)
                        bit++
                    }
                }
                upward = !upward
                right -= 2
            }
            // Every stream bit must land in a free cell and no free cell may be left over: 346 × 8
            // bits for this layout.
            check(bit == stream.size * 8)
        }
    }

    private fun masked(mask: Int, x: Int, y: Int): Boolean = when (mask) {
        0 -> (x + y) % 2 == 0
        1 -> y % 2 == 0
        2 -> x % 3 == 0
        3 -> (x + y) % 3 == 0
        4 -> (x / 3 + y / 2) % 2 == 0
        5 -> x * y % 2 + x * y % 3 == 0
        6 -> (x * y % 2 + x * y % 3) % 2 == 0
        else -> ((x + y) % 2 + x * y % 3) % 2 == 0
    }

    private fun penalty(matrix: Array<BooleanArray>): Int {
        // Scores one row or column: 3 for a run of five equal cells plus 1 per extra cell, so a
        // run of 7 scores 5. It adds 40 when the last 11 cells show the dark 1:1:3:1:1 finder
        // shape with four light cells before or after it.
        fun lineRules(cell: (Int) -> Boolean): Int {
            var score = 0
            var previous = false
            var runLength = 0
            var history = 0
            for (index in 0 until size) {
                val value = cell(index)
                runLength = if (value == previous) runLength + 1 else 1
                score += if (runLength == 5) 3 else if (runLength > 5) 1 else 0
                history = ((history shl 1) or if (value) 1 else 0) and 0x7ff
                if (index >= 10 && (history == 0x5d || history == 0x5d0)) score += 40
                previous = value
            }
            return score
        }
        var score = 0
        for (row in 0 until size) {
            score += lineRules { matrix[row][it] } + lineRules { matrix[it][row] }
        }
        // Every 2×2 square of one color adds 3, overlapping squares included.
        for (y in 1 until size) {
            for (x in 1 until size) {
                if (matrix[y][x] == matrix[y][x - 1] && matrix[y][x] == matrix[y - 1][x] &&
                    matrix[y][x] == matrix[y - 1][x - 1]
                ) score += 3
            }
        }
        val dark = matrix.sumOf { row -> row.count { it } }
        // 32490 is ten times the 3249 cells, so each whole 5% that the dark share is away from 50%
        // adds 10. For example, 1950 dark cells give |39000 − 32490| / 3249 = 2, adding 20.
        score += abs(dark * 20 - 32490) / 3249 * 10
        return score
    }
}
