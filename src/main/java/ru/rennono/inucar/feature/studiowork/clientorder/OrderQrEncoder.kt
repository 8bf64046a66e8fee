/*
 * Turns an order link into a 37-by-37 QR module grid, returned as rows of booleans where true is
 * dark, or null when the link is rejected. encode packs the text in byte mode into two equal data
 * blocks, appends Reed-Solomon codewords from correction and interleaves them. A Matrix draws the
 * fixed patterns, zig-zags the codewords into the free modules and yields one masked copy per
 * mask. penalty scores each copy and the lowest score is returned.
 */
package ru.rennono.inucar.feature.studiowork.clientorder

import kotlin.math.abs
import kotlin.math.max

object OrderQrEncoder {
    private const val Width = 37
    private const val BlockDataSize = 43
    private const val BlockCorrectionSize = 24
    /**
     * 4 header bits + 8 length bits + 84 * 8 payload bits + 4 terminator bits = 688 bits, exactly
     * the 86 bytes of both data blocks.
     */
    private const val MaxBytes = 84

    fun encode(url: String): Array<BooleanArray>? {
        if (StudioLinkParser.parse(url) !is StudioLink.Order) return null
        // Printable ASCII without space keeps every character one byte, so url.length is the byte
        // count written as the length field.
        if (url.any { it.code !in 0x21..0x7e }) return null
        if (url.length > MaxBytes) return null

        val bits = IntArray(BlockDataSize * 2)
        var at = 0
        // Writes the low size bits of value, most significant first, into bits and advances the
        // shared cursor at.
        fun append(value: Int, size: Int) {
            for (bit in size - 1 downTo 0) {
                bits[at / 8] = bits[at / 8] or (((value shr bit) and 1) shl (7 - at % 8))
                at++
            }
        }

        // Byte mode header, payload, terminator, then alternating pad bytes up to both data blocks.
        append(0x4, 4)
        append(url.length, 8)
        for (char in url) append(char.code, 8)
        append(0, 4)
        // Header, length and terminator total 16 bits, so after 8n payload bits the padding starts
        // on a byte boundary.
        while (at < BlockDataSize * 2 * 8) {
            for (pad in intArrayOf(0xec, 0x11)) {
                // The last pad pair may be cut short after 0xec when the blocks fill.
                if (at >= BlockDataSize * 2 * 8) break
                append(pad, 8)
            }
        }
        val firstData = bits.copyOfRange(0, BlockDataSize)
        val secondData = bits.copyOfRange(BlockDataSize, BlockDataSize * 2)
        val firstCorrection = correction(firstData)
        val secondCorrection = correction(secondData)
        val interleaved = IntArray(BlockDataSize * 2 + BlockCorrectionSize * 2)
        // Data codewords alternate between the blocks, first block first, and the correction
        // codewords follow in the same order.
        for (index in firstData.indices) {
            interleaved[index * 2] = firstData[index]
            interleaved[index * 2 + 1] = secondData[index]
        }
        for (index in firstCorrection.indices) {
            interleaved[BlockDataSize * 2 + index * 2] = firstCorrection[index]
            interleaved[BlockDataSize * 2 + index * 2 + 1] = secondCorrection[index]
        }

        val matrix = Matrix()
        matrix.place(interleaved)
        // minBy keeps the first lowest score, so ties go to the lower mask number.
        val candidates = (0..7).map(matrix::masked)
        return candidates.minBy(OrderQrEncoder::penalty)
    }

    // Reed-Solomon error correction codewords for one data block.
    private fun correction(data: IntArray): IntArray {
        // generator becomes the product of (x + 2^i) for i = 0..23 in GF(256), leading coefficient
        // first, so generator[0] stays 1.
        var generator = intArrayOf(1)
        var root = 1
        repeat(BlockCorrectionSize) {
            val next = IntArray(generator.size + 1)
            for (index in generator.indices) {
                next[index] = next[index] xor generator[index]
                next[index + 1] = next[index + 1] xor multiply(generator[index], root)
            }
            generator = next
            root = multiply(root, 2)
        }
        val output = data.copyOf(data.size + BlockCorrectionSize)
        // Polynomial long division: because generator[0] is 1, each step zeroes output[index],
        // leaving the 24-value remainder at the end.
        for (index in data.indices) {
            val factor = output[index]
            for (degree in generator.indices) {
                output[index + degree] = output[index + degree] xor multiply(generator[degree], factor)
            }
        }
        return output.copyOfRange(data.size, output.size)
    }

    // Writes both copies of the BCH-protected format bits and the dark module.
    private fun format(mask: Int, put: (Int, Int, Boolean) -> Unit) {
        var rest = mask
        // Ten shift-and-reduce steps leave rest as the ten check bits for the mask.
        repeat(10) { rest = (rest shl 1) xor (((rest shr 9) and 1) * 0x537) }
        val bits = ((mask shl 10) or rest) xor 0x5412

        // First copy runs down column 8 skipping row 6, then leftward along row 8 skipping column
        // 6.
        for (bit in 0..5) put(8, bit, bits.bit(bit))
        put(8, 7, bits.bit(6)); put(8, 8, bits.bit(7)); put(7, 8, bits.bit(8))
        for (bit in 9..14) put(14 - bit, 8, bits.bit(bit))
        // Second copy: bits 0-7 leftward along row 8 from the right edge, bits 8-14 down column 8
        // in rows 30-36.
        for (bit in 0..7) put(Width - 1 - bit, 8, bits.bit(bit))
        for (bit in 8..14) put(8, Width - 15 + bit, bits.bit(bit))
        put(8, Width - 8, true)
    }

    private fun penalty(matrix: Array<BooleanArray>): Int {
        var result = 0
        var dark = 0
        for (y in matrix.indices) {
            // Row y and column y share the same run scoring by swapping the indices.
            result += linePenalty { x -> matrix[y][x] }
            result += linePenalty { x -> matrix[x][y] }
            // Counts dark modules and adds 3 for each single-colour 2x2 square, overlapping
            // squares counted separately.
            for (x in matrix.indices) {
                if (matrix[y][x]) dark++
                if (x > 0 && y > 0 && matrix[y][x] == matrix[y][x - 1] && matrix[y][x] == matrix[y - 1][x] &&
                    matrix[y][x] == matrix[y - 1][x - 1]
                ) result += 3
            }
        }
        // 1369 is 37 * 37; 700 dark gives |14000 - 13690| / 1369 = 0, while 760 dark gives 1510 /
        // 1369 = 1 and adds 10.
        return result + abs(dark * 20 - 13690) / 1369 * 10
    }

    // Penalizes long same-colour runs and finder-like patterns along one row or column.
    private fun linePenalty(dark: (Int) -> Boolean): Int {
        var result = 0
        var last = false
        var run = 0
        var pattern = 0
        for (index in 0 until Width) {
            val current = dark(index)
            run = if (current == last) run + 1 else 1
            // A run of 5 scores 3 and each longer module adds 1, so a run of 7 adds 5.
            if (run == 5) result += 3
            if (run > 5) result++
            pattern = ((pattern shl 1) or if (current) 1 else 0) and 0x7ff
            // pattern holds the last 11 modules, and index >= 10 waits until it is full; 0x5d is
            // four light then dark, light, dark, dark, dark, light, dark, and 0x5d0 is that core
            // followed by four light.
            if (index >= 10 && (pattern == 0x5d || pattern == 0x5d0)) result += 40
            last = current
        }
        return result
    }

    /**
     * x is the column and y the row; true flips the module, and any mask above 6 uses the last
     * formula.
     */
    private fun maskAt(mask: Int, x: Int, y: Int): Boolean = when (mask) {
        0 -> (x + y) % 2 == 0
        1 -> y % 2 == 0
        2 -> x % 3 == 0
        3 -> (x + y) % 3 == 0
        4 -> (x / 3 + y / 2) % 2 == 0
        5 -> (x * y) % 2 + (x * y) % 3 == 0
        6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0
        else -> ((x + y) % 2 + (x * y) % 3) % 2 == 0
    }

    private fun Int.bit(index: Int): Boolean = ((this shr index) and 1) != 0

    // Multiplication in GF(256) with the QR reduction polynomial.
    private fun multiply(a: Int, b: Int): Int {
        var x = a
        var y = b
        var result = 0
        while (y != 0) {
            // Each set bit of b adds a shifted copy of a; reducing whenever bit 8 appears keeps x
            // below 256, e.g. multiply(0x80, 2) = 0x100 xor 0x11d = 0x1d.
            if (y and 1 != 0) result = result xor x
            y = y shr 1
            x = x shl 1
            if (x and 0x100 != 0) x = x xor 0x11d
        }
        return result
    }

    private class Matrix {
        /**
         * data holds module colours indexed [y][x]; reserved marks function modules, which place
         * skips and masking leaves unchanged.
         */
        private val data = Array(Width) { BooleanArray(Width) }
        private val reserved = Array(Width) { BooleanArray(Width) }

        init {
            // Timing patterns on row and column 6 between the finders, dark on even indices.
            for (index in 8 until 29) {
                setFunctionModule(6, index, index % 2 == 0)
                setFunctionModule(index, 6, index % 2 == 0)
            }
            // Rings at distance 2 and 4 stay light, the outer one as separator; off-edge modules
            // are dropped by setFunctionModule.
            finder(3, 3); finder(Width - 4, 3); finder(3, Width - 4)
            // Alignment pattern centred at (30, 30): dark centre and border, light ring at
            // distance 1.
            for (y in -2..2) for (x in -2..2) setFunctionModule(30 + x, 30 + y, max(abs(x), abs(y)) != 1)
            // Reserves the format areas; masked later overwrites them with the chosen mask's bits.
            format(0, ::setFunctionModule)
        }

        fun setFunctionModule(x: Int, y: Int, black: Boolean) {
            if (x !in 0 until Width || y !in 0 until Width) return
            reserved[y][x] = true
            data[y][x] = black
        }

        private fun finder(x: Int, y: Int) {
            for (dy in -4..4) for (dx in -4..4) {
                // Distances 0, 1 and 3 come out dark.
                val distance = max(abs(dx), abs(dy))
                setFunctionModule(x + dx, y + dy, distance != 2 && distance != 4)
            }
        }

        // Zig-zags through two-column strips from the right, skipping function modules.
        fun place(codewords: IntArray) {
            var bit = 0
            var right = Width - 1
            var upward = true
            while (right > 0) {
                // Column 6 holds vertical timing, so the strips shift left to pair columns 5-4,
                // 3-2 and 1-0.
                if (right == 6) right--
                for (row in 0 until Width) {
                    val y = if (upward) Width - 1 - row else row
                    for (x in right downTo right - 1) {
                        // Once every codeword bit is placed, the remaining free modules keep their
                        // false default until masking.
                        if (reserved[y][x] || bit >= codewords.size * 8) continue
                        data[y][x] = ((codewords[bit / 8] shr (7 - bit % 8)) and 1) != 0
                        bit++
                    }
                }
                right -= 2
                upward = !upward
            }
        }

        fun masked(mask: Int): Array<BooleanArray> {
            // A new grid leaves data unmasked for reuse by all eight masks.
            val output = Array(Width) { y -> BooleanArray(Width) { x -> data[y][x] xor (!reserved[y][x] && maskAt(mask, x, y)) } }
            format(mask) { x, y, value -> output[y][x] = value }
            return output
        }
    }
}
