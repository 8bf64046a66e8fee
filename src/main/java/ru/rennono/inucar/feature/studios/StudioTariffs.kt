/*
 * Defines the fixed data for a tariff comparison as one read-only list of sections, each holding
 * rows. Every title and note is an Android string resource id from R.string, so the visible text
 * lives in the string resources. Resource names follow the section and row number, for example
 * studios_compare_3_row_2 for the second row of the third section. Nothing here is computed, so
 * changing the comparison means editing this list and the matching strings together.
 */
package ru.rennono.inucar.feature.studios

import ru.rennono.inucar.R

/**
 * There are six sections with 23 rows in total, split 5, 4, 3, 4, 3 and 4. Each row pairs a title
 * resource with a StudioCoverage level. Seven rows also name a note resource, and the positional
 * rows leave note at its default. List order is kept as written, so moving an entry changes the
 * order of sections or rows. Coverage steps up through the sections: the first is all All, the
 * second all Standard, the third two Standard then one Max, the fourth one Standard then three
 * Max, the fifth all Max and the sixth all Extra.
 */
val studioComparisonSections = listOf(
    StudioComparisonSection(
        title = R.string.studios_compare_section_1,
        rows = listOf(
            StudioComparisonRow(
                title = R.string.studios_compare_1_row_1,
                coverage = StudioCoverage.All,
                note = R.string.studios_compare_1_row_1_note,
            ),
            StudioComparisonRow(R.string.studios_compare_1_row_2, StudioCoverage.All),
            StudioComparisonRow(R.string.studios_compare_1_row_3, StudioCoverage.All),
            StudioComparisonRow(R.string.studios_compare_1_row_4, StudioCoverage.All),
            StudioComparisonRow(R.string.studios_compare_1_row_5, StudioCoverage.All),
        ),
    ),
    StudioComparisonSection(
        title = R.string.studios_compare_section_2,
        rows = listOf(
            StudioComparisonRow(R.string.studios_compare_2_row_1, StudioCoverage.Standard),
            StudioComparisonRow(R.string.studios_compare_2_row_2, StudioCoverage.Standard),
            StudioComparisonRow(R.string.studios_compare_2_row_3, StudioCoverage.Standard),
            StudioComparisonRow(R.string.studios_compare_2_row_4, StudioCoverage.Standard),
        ),
    ),
    StudioComparisonSection(
        title = R.string.studios_compare_section_3,
        rows = listOf(
            StudioComparisonRow(
                title = R.string.studios_compare_3_row_1,
                coverage = StudioCoverage.Standard,
                note = R.string.studios_compare_3_row_1_note,
            ),
            StudioComparisonRow(
                title = R.string.studios_compare_3_row_2,
                coverage = StudioCoverage.Standard,
                note = R.string.studios_compare_3_row_2_note,
            ),
            StudioComparisonRow(
                title = R.string.studios_compare_3_row_3,
                coverage = StudioCoverage.Max,
                note = R.string.studios_compare_3_row_3_note,
            ),
        ),
    ),
    StudioComparisonSection(
        title = R.string.studios_compare_section_4,
        rows = listOf(
            StudioComparisonRow(R.string.studios_compare_4_row_1, StudioCoverage.Standard),
            StudioComparisonRow(R.string.studios_compare_4_row_2, StudioCoverage.Max),
            StudioComparisonRow(R.string.studios_compare_4_row_3, StudioCoverage.Max),
            StudioComparisonRow(R.string.studios_compare_4_row_4, StudioCoverage.Max),
        ),
    ),
    StudioComparisonSection(
        title = R.string.studios_compare_section_5,
        rows = listOf(
            StudioComparisonRow(
                title = R.string.studios_compare_5_row_1,
                coverage = StudioCoverage.Max,
                note = R.string.studios_compare_5_row_1_note,
            ),
            StudioComparisonRow(
                title = R.string.studios_compare_5_row_2,
                coverage = StudioCoverage.Max,
                note = R.string.studios_compare_5_row_2_note,
            ),
            StudioComparisonRow(R.string.studios_compare_5_row_3, StudioCoverage.Max),
        ),
    ),
    StudioComparisonSection(
        title = R.string.studios_compare_section_6,
        rows = listOf(
            StudioComparisonRow(R.string.studios_compare_6_row_1, StudioCoverage.Extra),
            StudioComparisonRow(R.string.studios_compare_6_row_2, StudioCoverage.Extra),
            StudioComparisonRow(R.string.studios_compare_6_row_3, StudioCoverage.Extra),
            StudioComparisonRow(
                title = R.string.studios_compare_6_row_4,
                coverage = StudioCoverage.Extra,
                note = R.string.studios_compare_6_row_4_note,
            ),
        ),
    ),
)
