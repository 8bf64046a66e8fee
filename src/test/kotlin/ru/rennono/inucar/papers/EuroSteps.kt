package ru.rennono.inucar.papers

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.util.UUID
import ru.rennono.inucar.R
import ru.rennono.inucar.data.VehicleInfo
import ru.rennono.inucar.data.saveVehicle
import ru.rennono.inucar.start.AppStart
import ru.rennono.inucar.ui.InUCarViewModel

/** What a driver does on the wizard's pages, from the garage's vehicle page on (the steps the europrotocol's job tests share). */
class EuroSteps(private val compose: ComposeTestRule, private val model: () -> InUCarViewModel) {
    val vehicleId = UUID.randomUUID().toString()

    fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    fun tap(id: Int, index: Int = 0) = tap(AppStart.string(id), index)

    fun tap(text: String, index: Int = 0) = tap(hasText(text), index)

    fun tap(matcher: SemanticsMatcher, index: Int = 0) {
        AppStart.onScreen(compose, compose.onAllNodes(matcher)[index]).performClick()
        compose.waitForIdle()
    }

    fun waitText(text: String, seconds: Int = 15) = AppStart.waitFor(compose, seconds) { count(text) > 0 }

    fun waitText(id: Int, seconds: Int = 15) = waitText(AppStart.string(id), seconds)

    /** Types into the wizard's field labelled [label] (what is there is replaced). */
    fun type(label: Int, value: String) {
        AppStart.onScreen(compose, compose.onNode(hasSetTextAction() and hasText(AppStart.string(label)))).performTextReplacement(value)
        compose.waitForIdle()
    }

    /** Runs the accessibility action [label] of the node tagged or described as [node]. */
    fun action(node: SemanticsMatcher, label: String) {
        val target = compose.onNode(node)
        runCatching { target.performScrollTo() }
        compose.runOnIdle { target.fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == label }.action() }
        compose.waitForIdle()
    }

    /** The wizard opened from the page of a guest's vehicle on the Garage tab. */
    fun openWizard(addVehicle: Boolean = true) {
        val info = VehicleInfo(brand = "Лада", modelName = "Веста", vin = "XTA21790000000001", plate = "А123ВС777")
        if (addVehicle) AppStart.offMain(compose) { model().records.value!!.saveVehicle(vehicleId, info, VehicleInfo(), true, false, null) }
        compose.onNodeWithTag("personal-tab-Garage").performClick()
        waitText("Лада Веста")
        compose.onNodeWithText("Лада Веста").performClick()
        waitText(R.string.garage_europrotocol)
        tap(R.string.garage_europrotocol)
    }

    /** Answers an eligibility question by its chip ("question answer" is the chip's description). */
    fun answer(question: Int, yes: Boolean) {
        val answer = AppStart.string(if (yes) R.string.europrotocol_yes else R.string.europrotocol_no)
        tap(hasContentDescription("${AppStart.string(question)} $answer"))
    }

    /** The eligibility answers of an accident that can be filed on paper without the police. */
    fun answerEligible() {
        waitText(R.string.europrotocol_b_injuries)
        answer(R.string.europrotocol_b_injuries, false)
        answer(R.string.europrotocol_b_two_vehicles, true)
        tap(R.string.europrotocol_yes)
        answer(R.string.europrotocol_b_insured, true)
        answer(R.string.europrotocol_b_disagree, false)
        waitText(R.string.europrotocol_b_can_file)
    }

    /** On paper, one phone, the place typed in: driver A's page. */
    fun toDriverA() {
        tap(R.string.europrotocol_b_paper)
        tap(R.string.europrotocol_single_phone)
        type(R.string.europrotocol_street, "Москва, Ленинский проспект, 10")
        tap(R.string.europrotocol_complete_a)
        waitText(R.string.europrotocol_import_details)
    }

    /** Fills the rest of a driver's page that the notice needs: person, papers, damage, what happened. */
    fun fillDriver(name: String) {
        listOf(
            R.string.europrotocol_vehicle to "Лада Веста", R.string.europrotocol_plate to "А123ВС777",
            R.string.europrotocol_owner to name, R.string.europrotocol_owner_address to "Москва, ул. Тверская, 1",
            R.string.europrotocol_driver to name, R.string.europrotocol_birth_date to "01.02.1985",
            R.string.europrotocol_address to "Москва, ул. Тверская, 1", R.string.europrotocol_license to "7701123456",
            R.string.europrotocol_license_date to "03.04.2015", R.string.europrotocol_insurer to "Страховщик",
            R.string.europrotocol_policy to "XXX0123456789",
        ).forEach { (label, value) -> type(label, value) }
        tap(R.string.europrotocol_damage_fields)
        action(hasContentDescription(AppStart.string(R.string.europrotocol_silhouette)), AppStart.string(R.string.europrotocol_hit_front))
        type(R.string.europrotocol_damage, "Бампер")
        type(R.string.europrotocol_other_circumstance, "Перестроение")
        type(R.string.europrotocol_description, "Столкновение при перестроении")
        // The yes chips after the insurance one (casco): the owner drives, the car can move.
        val yes = hasText(AppStart.string(R.string.europrotocol_yes)) and hasClickAction()
        tap(yes, 1)
        tap(yes, 2)
    }

    /** The sketch page: the impact marked in the middle and the road described. */
    fun sketch() {
        waitText(R.string.europrotocol_sketch_templates)
        tap(R.string.europrotocol_car_a)
        tap(R.string.europrotocol_impact)
        action(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.TestTag, "euro-sketch-diagram"), AppStart.string(R.string.europrotocol_sketch_center))
        type(R.string.europrotocol_road_note, "Двухполосная дорога")
    }

    /** From the review: the notice's PDF is made and its preview's text holds [texts]. */
    fun pdfPreviewHolds(vararg texts: String) {
        tap(R.string.europrotocol_pdf)
        waitText(R.string.europrotocol_share_pdf)
        tap(R.string.europrotocol_preview)
        waitText(AppStart.string(R.string.europrotocol_pdf_page, 1, 2))
        tap(R.string.europrotocol_scan_title)
        AppStart.waitFor(compose) { texts.all { compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() } }
    }
}
