/*
 * Builds a closed receipt's number as sequence/establishment mark/POS mark. Each mark is read from
 * the receipt's fisc_meta first and falls back to the establishment config. The sequence comes
 * from one of two replaceable generator functions, chosen by the provider's training-sequence flag
 * and the receipt's training status. Reset dates defer to the interface defaults, and the reset
 * period starts as NONE.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.Model
import java.util.Date

internal class ReceiptNumberBuilderImpl(private val model: Model, private val provider: ReceiptProvider) :
        ReceiptNumberBuilder {
    /**
     * Both generators are mutable function properties, so another number source can be plugged in
     * without subclassing; build calls whichever one is current.
     */
    override var nextClosedReceiptSequenceNumber: () -> Int = NextClosedReceiptSequenceNumber(model, provider)
    override var nextClosedReceiptSequenceNumberTrainingMode: () -> Int =
            NextClosedReceiptSequenceNumberTrainingMode(model, provider)
    override fun getLastResetDate(currentDate: Date): Date {
        return super.getLastResetDate(currentDate)
    }

    override fun getNextResetDate(currentDate: Date): Date {
        return super.getNextResetDate(currentDate)
    }


    override fun build(receipt: ReceiptEntity): String {
        // A fisc_meta entry wins over config whenever it is present, and the cast fails if the
        // chosen value is null or not a String.
        val establishmentMark =
                (receipt.fisc_meta?.get("establishmentMark")
                ?: model.configService.config.establishment.establishmentMark) as String
        val posMark =
                (receipt.fisc_meta?.get("posMark") ?: model.configService.config.establishment.posMark) as String
        // Global training mode also counts as training; when the provider flag is off, even a
        // TRAINING receipt uses the normal sequence.
        val closedReceiptType = receipt.receiptType
        // Training receipts take their number from a separate sequence when enabled
        val sequenceNumber =
                if (provider.shouldUseTrainingSequenceNumbers && (closedReceiptType == ReceiptEntity.Companion.ReceiptType.TRAINING || model.settingsProvider.trainingMode))
                    nextClosedReceiptSequenceNumberTrainingMode().toString()
                else
                    nextClosedReceiptSequenceNumber().toString()

        // For example, sequence 17, establishment mark A1 and POS mark B2 give 17/A1/B2.
        return String.format("%s/%s/%s", sequenceNumber, establishmentMark, posMark)
    }

    override var resetPeriod: ReceiptNumberBuilder.ResetPeriod = ReceiptNumberBuilder.ResetPeriod.NONE

}
