/*
 * Evaluates a Spring expression as a boolean precondition for a task, using the builder's
 * precondition context. Blank input and any thrown exception become a failed result rather than
 * propagating.
 */
package com.torrotro.xlrelease.script.el

import com.torrotro.xlrelease.domain.Task
import com.torrotro.xlrelease.osgi.api.el.ExpressionEvaluationResult
import grizzled.slf4j.Logging
import org.springframework.expression.ExpressionParser

class ElExpressionEvaluator( parser: ExpressionParser,
                             evaluationContextBuilder: EvaluationContextBuilder) extends Logging {

  def evaluate(expression: String, task: Task): ExpressionEvaluationResult = {
    if (expression == null || expression.isBlank) {
      ExpressionEvaluationResult.failed(ElExpressionEvaluator.BlankExpressionError)
    } else {

      try {
        val parsedExpression = parser.parseExpression(expression)
        val context = evaluationContextBuilder.buildPreconditionContext(task)
        val value = parsedExpression.getValue(context, classOf[java.lang.Boolean])
        // A null result compares unequal to true, so an expression yielding null counts as false
        // rather than failing.
        ExpressionEvaluationResult.ok(value == true)
      } catch {
        case exception: Exception =>
          logger.debug("Expression evaluation failed.", exception)
          // Falls back to the exception's class name when its message is null, so a failed result
          // always carries some text.
          val message = if (exception.getMessage == null) exception.getClass.getSimpleName else exception.getMessage
          ExpressionEvaluationResult.failed(message)
      }
    }
  }
}

object ElExpressionEvaluator {
  val BlankExpressionError = "Expression is blank"
}
