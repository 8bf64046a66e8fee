/*
 * Passes SAX events on to start and end only for elements whose namespace URI is in namespaces, so
 * subclasses see only those elements. startElement raises depth and checks the first element is
 * root in an accepted namespace. endElement calls end, then lowers depth. A DTD or an entity
 * resolution throws SAXException.
 */
package ru.rennono.inucar.feature.service

import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.DefaultHandler2

/**
 * Обработчик событий OpenXML: отказывается от DTD и внешних сущностей, проверяет корневой
 * элемент и ограничивает глубину вложенности 128 уровнями. Элементы из чужих пространств
 * имён пропускаются.
 */
internal abstract class OfficeXmlHandler(
    private val namespaces: Set<String>,
    private val root: String,
) : DefaultHandler2() {
    private var depth = 0

    final override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        // The root element is depth 1, and elements from other namespaces still count toward the
        // 128 limit; a failed require throws IllegalArgumentException rather than SAXException.
        if (++depth == 1) {
            require(uri in namespaces && localName == root)
        }
        require(depth <= 128)
        if (uri in namespaces) {
            start(localName, attributes)
        }
    }

    final override fun endElement(uri: String, localName: String, qName: String) {
        if (uri in namespaces) {
            end(localName)
        }
        // Lowered for every element, even those end skipped, so it stays matched to the increment
        // in startElement.
        depth--
    }

    @Throws(SAXException::class)
    final override fun startDTD(name: String?, publicId: String?, systemId: String?) {
        throw SAXException("Office preview does not accept a DTD")
    }

    @Throws(SAXException::class)
    final override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
        throw SAXException("Office preview does not resolve external entities")
    }

    /**
     * Both hooks do nothing by default, so a subclass overrides only the events it needs.
     */
    open fun start(name: String, attributes: Attributes) {}

    open fun end(name: String) {}
}
