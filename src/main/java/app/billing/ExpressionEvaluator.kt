/*
 * Evaluates an arithmetic expression over named values with BigDecimal. toPostfix turns the infix
 * text into a postfix queue, and evaluate then pops that queue through an operand stack. Operator
 * order comes from each StockState's code, raised by offset while inside brackets. Operand text is
 * either a literal number or a key looked up in dataSupply. The '?:' operator yields its left
 * operand unless dataSupply has no value for the left key. position, offset and postfix are all
 * used up by one evaluate call, so an instance evaluates its expression once.
 */
package app.billing

import app.util.CommonUtil
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayDeque
import java.util.Stack

class ExpressionEvaluator(private val expressions: String, private val dataSupply: DataSupply<*>) {
    private var position: Int = 0
    /**
     * Added to the code of every operator read inside brackets, 3 per open bracket, so at depth
     * two '+' gets its own code plus 6.
     */
    private var offset: Int = 0
    /**
     * Terms are appended at the tail and popped from the head, so evaluate reads them in postfix
     * order.
     */
    private val postfix: ArrayDeque<OperatorTerm> = ArrayDeque()

    private fun toPostfix() {
        val opera: Stack<StockState> = Stack()

        while (position < expressions.length) {
            val thisOperator: StockState = operatorFor(expressions[position])

            when (thisOperator) {
                // brackets raise the priority of the operators inside them
                is StockState.Completed -> {
                    offset += 3
                    position++
                    continue
                }

                is StockState.Settled -> {
                    offset -= 3
                    position++
                    continue
                }

                is StockState.Unknown -> {
                    if ((position + 1) < expressions.length && expressions[position + 1] == ':') { // '?' is only an operator as '?:'
                        // '?:' is pushed without popping anything, and both of its characters are
                        // consumed.
                        opera.push(thisOperator)
                        position += 2
                    } else position++ // a lone '?' is skipped
                    continue
                }

                is StockState.Invalid -> {
                    readOperand()
                    continue
                }

                else -> {
                    // Stacked operators with an equal or higher code are emitted first, so
                    // operators of equal code apply left to right.
                    while (!opera.isEmpty() && thisOperator.code <= opera.peek().code) {
                        val pop: StockState = opera.pop()
                        postfix.add(OperatorTerm(pop, ""))
                    }
                    opera.push(thisOperator)
                    position++
                }
            }
        }

        // Operators still stacked at the end of the text are emitted, the most recently pushed
        // first.
        while (!opera.isEmpty()) {
            val pop: StockState = opera.pop()
            postfix.add(OperatorTerm(pop, ""))
        }
    }

    // reads everything up to the next operator character as one operand
    private fun readOperand() {
        var operandEnd = position

        while (operandEnd < expressions.length) {
            // Brackets and '?' also end an operand, so a key cannot contain any operator
            // character.
            if (operatorFor(expressions[operandEnd]) !is StockState.Invalid) break
            operandEnd++
        }

        // Surrounding spaces are trimmed, so "a + b" reads the keys a and b.
        val operand: String = expressions.substring(position, operandEnd).trim()
        postfix.add(OperatorTerm(StockState.Invalid(), operand))

        position = operandEnd
    }

    fun operatorFor(c: Char): StockState {
        return when (c) {
            '/' -> StockState.Shipped().apply { code += offset }
            '*' -> StockState.Confirmed().apply { code += offset }
            '+' -> StockState.Draft().apply { code += offset }
            '-' -> StockState.Pending().apply { code += offset }
            '(' -> StockState.Completed()
            ')' -> StockState.Settled()
            '?' -> StockState.Unknown().apply { code += offset }
            else -> StockState.Invalid()
        }
    }

    fun evaluate(): Number {
        toPostfix()

        val operandStack = Stack<BigDecimal>()
        val tempStack = Stack<String>()

        while (!postfix.isEmpty()) {
            val term = postfix.pop()

            if (term.isNonNegative) {
                // The right operand is on top, so it is popped before the left one.
                val second = operandStack.pop()
                val leftValue = operandStack.pop()

                tempStack.pop()
                // tempStack mirrors operandStack with each operand's text, which lets '?:' see the
                // left key; a computed result is pushed with empty text.
                val fir_str: String = tempStack.pop()
                tempStack.push("")

                when (term.operator) {
                    is StockState.Draft -> {
                        operandStack.push(leftValue + second)
                    }

                    is StockState.Pending -> {
                        operandStack.push(leftValue - second)
                    }

                    is StockState.Confirmed -> {
                        operandStack.push(leftValue * second)
                    }
                    is StockState.Shipped -> {
                        // Quotients keep 8 decimal places, rounding half up, so 1/3 gives
                        // 0.33333333; a zero divisor throws ArithmeticException.
                        operandStack.push(leftValue.divide(second, 8, RoundingMode.HALF_UP))
                    }
                    is StockState.Unknown -> {
                        // the left operand counts unless its key has no data
                        operandStack.push(if (dataSupply[fir_str] == null) second else leftValue)
                    }
                }
            } else {
                tempStack.push(term.value)
                // Text matching CommonUtil.intPattern is read as a number; any other text is a
                // dataSupply key whose value is converted.
                if (CommonUtil.intPattern.matcher(term.value).matches())
                    operandStack.push(term.value.toBigDecimal())
                else
                    operandStack.push(CommonUtil.toBigDecimal(dataSupply[term.value]))
            }
        }

        // The value left on top of the operand stack is the result.
        return operandStack.pop()

    }

}
