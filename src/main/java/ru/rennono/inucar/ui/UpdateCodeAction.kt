package ru.rennono.inucar.ui

/**
 * Передаёт введённый код в [InUCarViewModel.updateCode].
 */
internal class UpdateCodeAction(private val viewModel: InUCarViewModel) : (String) -> Unit {
    /**
     * The code is forwarded unchanged, with no trimming or checks here.
     */
    override fun invoke(code: String) = viewModel.updateCode(code)
}
