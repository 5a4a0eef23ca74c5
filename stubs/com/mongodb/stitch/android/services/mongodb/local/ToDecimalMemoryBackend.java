// Stand-in part: the in-memory MongoDB server's backend (mongo-java-server's MemoryBackend), doing the aggregation
// operator $toDecimal that the server lacks (BookOfGoodsProvider's pipeline multiplies two $toDecimal values).
// Before an aggregate command runs, each {$toDecimal: x} in its pipeline becomes {$add: [x, NumberDecimal("0")]}:
// the server adds a number to a decimal in decimal arithmetic, so a number of any kind comes out as that decimal, and
// null or a missing field as null, as $toDecimal gives. The server multiplies two factors at a time, so a $multiply of
// more (ReportProvider's discounts) becomes a chain of two-factor ones. The program's pipeline itself is left as it is.
package com.mongodb.stitch.android.services.mongodb.local;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Decimal128;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.message.MongoMessage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ToDecimalMemoryBackend extends MemoryBackend {
    static final String TO_DECIMAL = "$toDecimal";
    static final String MULTIPLY = "$multiply";

    /** The driver's commands (OP_MSG) come in here, before the backend picks their command out. */
    @Override
    public Document handleMessage(MongoMessage message) {
        Document query = message.getDocument();
        // Only aggregate commands whose pipeline is a list are rewritten; every other command
        // reaches MemoryBackend unchanged.
        if (query.containsKey("aggregate") && query.get("pipeline") instanceof List) {
            query.put("pipeline", rewrite(query.get("pipeline")));
        }
        return super.handleMessage(message);
    }

    /** The expression with every $toDecimal in it done as a decimal addition of zero. */
    static Object rewrite(Object expression) {
        if (expression instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) expression) list.add(rewrite(item));
            return list;
        }
        if (expression instanceof Document) {
            Document document = (Document) expression;
            if (document.size() == 1 && document.containsKey(TO_DECIMAL)) {
                Object operand = document.get(TO_DECIMAL);
                // the operand may also be written as a one-element argument list
                if (operand instanceof List && ((List<?>) operand).size() == 1) operand = ((List<?>) operand).get(0);
                return new Document("$add", Arrays.asList(rewrite(operand), new Decimal128(BigDecimal.ZERO)));
            }
            if (document.size() == 1 && document.get(MULTIPLY) instanceof List && ((List<?>) document.get(MULTIPLY)).size() > 2) {
                List<?> factors = (List<?>) document.get(MULTIPLY);
                Object product = rewrite(factors.get(0));
                // For factors [a, b, c] the loop gives {$multiply: [{$multiply: [a, b]}, c]}, with
                // each factor rewritten on its own.
                for (int i = 1; i < factors.size(); i++) product = new Document(MULTIPLY, Arrays.asList(product, rewrite(factors.get(i))));
                return product;
            }
            Document result = new Document();
            for (Map.Entry<String, Object> entry : document.entrySet()) result.put(entry.getKey(), rewrite(entry.getValue()));
            return result;
        }
        return expression;
    }
}
