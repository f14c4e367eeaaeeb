/*
 * Generates push-mode code that writes a processing instruction to the current outputter. The name
 * and the content are each handled in one of two ways. A literal string is normalized now and
 * embedded as an escaped Java string literal. Any other expression is evaluated at run time into a
 * string variable, which the generated code checks, raising the XQuery dynamic errors shown,
 * before normalizing it.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.ProcessingInstruction;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
* A compiler for the ProcessingInstruction instruction (xsl:processing-instruction)
*/

public class ProcessingInstructionCompiler extends PushExpressionCompiler {

    /**
     * Compile the expression in push mode
     */

    public void compilePush(CompilerService compiler, Expression expr) {
        ProcessingInstruction exp = (ProcessingInstruction)expr;
        int n = compiler.getUniqueNumber();
        String nameVar;

        Expression nameOp = exp.getNameExpression();
        Value val = (nameOp instanceof Literal ? ((Literal)nameOp).getValue() : null);
        if (val instanceof StringValue) {
            nameVar = CompilerService.javaEscape(Whitespace.trim(((StringValue)val).getStringValueCS()));
        } else {
            String nameItemVar = compiler.compileToItem(nameOp);
            nameVar = "pitarget" + n;
            // The trimmed string value of the name item is stored under whatever name declare
            // returns, and that name is the one used afterwards.
            nameVar = compiler.declare(String.class, nameVar, "Whitespace.trim(" + nameItemVar + ".getStringValueCS()).toString()", true);
            compiler.emit("if (!getConfiguration().getNameChecker().isValidNCName(" + nameVar + ")) {");
            compiler.emitDynamicError("Invalid processing instruction name", "XQDY0041");
            compiler.emit("}");
            // The comparison ignores case, so names such as XML or Xml are rejected as well as
            // xml.
            compiler.emit("if (" + nameVar + ".equalsIgnoreCase(\"xml\")) {");
            compiler.emitDynamicError("Processing instruction cannot be named 'xml' in upper or lower case", "XQDY0064");
            compiler.emit("}");
        }

        Expression contentOp = exp.getSelect();
        val = (contentOp instanceof Literal ? ((Literal)contentOp).getValue() : null);
        String contentVar;
        if (val instanceof StringValue) {
            contentVar = CompilerService.javaEscape(Whitespace.removeLeadingWhitespace(((StringValue)val).getStringValueCS()));
        } else {
            String contentItemVar = compiler.compileToItem(contentOp);
            contentVar = "piContent" + n;
            // An empty content operand gives a null item, which becomes an empty string rather
            // than failing on the method call.
            compiler.declare(String.class, contentVar, "(" + contentItemVar + " == null ? \"\" : " + contentItemVar + ".getStringValue())", false);
            compiler.emit("if (" + contentVar + ".indexOf(\"?>\") >= 0) {");
            compiler.emitDynamicError("Invalid characters (?>) in processing instruction", "XQDY0026");
            compiler.emit("}");

            // Only leading whitespace is removed from the content; trailing whitespace is kept.
            compiler.emit(contentVar + " = Whitespace.removeLeadingWhitespace(" + contentVar + ").toString();");
        }

        String outVar = compiler.getOutputterVariableName();
        compiler.emitComment("create processing instruction");
        compiler.emit(outVar + ".processingInstruction(" + nameVar + ", " + contentVar + ", 0, 0);");
    }

}
