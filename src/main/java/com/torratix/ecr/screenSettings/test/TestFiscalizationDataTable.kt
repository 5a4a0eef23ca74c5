/*
 * Shows fiscalization error records in a two-column table: the record's content as the receipt
 * number, and a shortened, re-indented view of its XML request. Each constructor registers the
 * same columns, and each column fills its cell through onViewUpdate when a view is updated.
 * getShortRequest uses regexes to cut out the first Zaglavlje and first Racun elements. formatXml
 * then reparses and indents each fragment, and falls back to the raw fragment when parsing fails.
 */
package com.torratix.ecr.screenSettings.test

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorEntity

import java.io.StringReader
import java.io.StringWriter

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.xml.sax.InputSource

class TestFiscalizationDataTable : DataTable<FiscalizationErrorEntity> {

    companion object {
        const val TAG = "TestFiscalizationDT"
    }

    var primaryAction: ((View, FiscalizationErrorEntity) -> Unit)? = null

    /**
     * All three constructors add identical columns, so a change to a column must be made in all
     * three.
     */
    constructor(context: Context) : super(context) {
        addColumns(
            Column<FiscalizationErrorEntity>("Receipt no.")
                .text { it.content.toString() }
                .onViewUpdate { view, data, _ -> onViewUpdate(view, data.content.toString()) },
            Column<FiscalizationErrorEntity>("Request")
                .textSmall { getShortRequest(it.request ?: "") }
                .onViewUpdate { view, data, _ ->
                    onViewUpdate(view, getShortRequest(data.request ?: ""))
                }
        )
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addColumns(
            Column<FiscalizationErrorEntity>("Receipt no.")
                .text { it.content.toString() }
                .onViewUpdate { view, data, _ -> onViewUpdate(view, data.content.toString()) },
            Column<FiscalizationErrorEntity>("Request")
                .textSmall { getShortRequest(it.request ?: "") }
                .onViewUpdate { view, data, _ ->
                    onViewUpdate(view, getShortRequest(data.request ?: ""))
                }
        )
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) :
            super(context, attrs, defStyle) {
        addColumns(
            Column<FiscalizationErrorEntity>("Receipt no.")
                .text { it.content.toString() }
                .onViewUpdate { view, data, _ -> onViewUpdate(view, data.content.toString()) },
            Column<FiscalizationErrorEntity>("Request")
                .textSmall { getShortRequest(it.request ?: "") }
                .onViewUpdate { view, data, _ ->
                    onViewUpdate(view, getShortRequest(data.request ?: ""))
                }
        )
    }

    /**
     * Only TextView cells receive the text; any other view type is left as it was.
     */
    fun onViewUpdate(view: View, text: CharSequence) {
        if (view is TextView) {
            view.text = text
        }
    }

    fun getShortRequest(fullRequest: String): String {
        // Regular expressions to extract <Zaglavlje> and <Racun> tags
        val zaglavljeRegex = "<Zaglavlje[^>]*>.*?</Zaglavlje>".toRegex(RegexOption.DOT_MATCHES_ALL)
        // Zaglavlje may carry attributes on its opening tag, but Racun must appear bare. The lazy
        // .*? stops at the first closing tag, and DOT_MATCHES_ALL lets a match span line breaks.
        val racunRegex = "<Racun>.*?</Racun>".toRegex(RegexOption.DOT_MATCHES_ALL)

        // Extract matches from the fullRequest
        val zaglavljeMatch = zaglavljeRegex.find(fullRequest)?.value ?: ""
        // Only the first match of each tag is used, and a missing tag yields an empty string.
        val racunMatch = racunRegex.find(fullRequest)?.value ?: ""

        // Combine the formatted content of both tags
        return formatXml(zaglavljeMatch) + "\n" + formatXml(racunMatch)
    }

    /**
     * Each fragment is parsed as a standalone document. So a fragment that isn't well-formed XML
     * on its own, such as an empty one, ends in the catch branch.
     */
    private fun formatXml(xml: String): String {
        return try {
            val document = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder()
                .parse(InputSource(StringReader(xml)))

            val transformer = TransformerFactory.newInstance().newTransformer()
            transformer.setOutputProperty(OutputKeys.INDENT, "yes")
            // This namespace-qualified key sets the indent width for transformers that recognize
            // it. OutputKeys.INDENT alone doesn't fix the width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4")

            val writer = StringWriter()
            transformer.transform(DOMSource(document), StreamResult(writer))

            // This drops the declaration the transformer writes first. If the emitted declaration
            // differs from this exact text, substringAfter finds no delimiter and returns the
            // whole output.
            writer.toString()
                .substringAfter("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        } catch (e: Exception) {
            e.printStackTrace()
            xml // fallback: return unformatted original
        }
    }
}
