package ru.rennono.inucar.feature.europrotocol

/** Восстанавливает EuroPath из сохранённого списка строк. */
private object EuroPathRestorer : (List<String>) -> EuroPath? {
    /**
     * A null from restoreEuroPath is passed on unchanged, meaning no path.
     */
    override fun invoke(strings: List<String>): EuroPath? {
        return restoreEuroPath(strings)
    }
}
