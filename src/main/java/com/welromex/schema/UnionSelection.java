package com.welromex.schema;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;

public class UnionSelection implements Selection {

	private Selection first;
	private Selection second;
	
	/**
	 * Both operands are required; every query below forwards to both, so neither may be null.
	 */
	public UnionSelection(Selection first, Selection second) {
		this.first = first;
		this.second = second;
	}
	
	/**
     * Test whether an element on the given path matches either of the two selections
     */

	public boolean matchesElement(int[] path, int depth, int startDepth) {
		// Short-circuit: the second selection is consulted only when the first does not match.
		return first.matchesElement(path, depth, startDepth) ||
		       second.matchesElement(path, depth, startDepth);
	}

    /**
    * Test whether a given attribute node matches the requirements
    */

	public boolean matchesAttribute(int nameCode) throws ValidationException {
		return first.matchesAttribute(nameCode) ||
		       second.matchesAttribute(nameCode);
	}

    /**
     * Test whether an attribute can potentially match this Selection, which it
     * can if it can match either of the two selections.
     */

	public boolean canMatchAttributes() {
		return first.canMatchAttributes() || second.canMatchAttributes();
	}
 
    /**
     * Test whether it is possible for element children or text node children
     * to match this Selection, which is the case if it is possible for either
     * of the two selections.
     */

	public boolean canMatchElementContent() {
		return first.canMatchElementContent() || second.canMatchElementContent();
	}
	
	/**
     * Perform static type-checking of both selections.
     * @param visitor An expression visitor
     * @param contextItemType the static type of the context item
     * @return the error message from the first selection that fails, or null if both succeed
     */

	public String typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
		// The second selection is type-checked only when the first passes, so at most one message
		// is returned and the first selection's error takes precedence.
		String msg = first.typeCheck(visitor, contextItemType);
		if (msg==null) {
			msg = second.typeCheck(visitor, contextItemType);
		}
		return msg;
	}
	
	public ItemType getItemType(TypeHierarchy th) {
        // The static type is the common supertype of the two operands' item types.
        return Type.getCommonSuperType(first.getItemType(th), second.getItemType(th), th);
    }
	
	/**
     * Diagnostic print of expression structure
     */

	public void displayExpression(ExpressionPresenter out) {
		// Emits a union element whose two children are the operands, in order.
		out.startElement("union");
		first.displayExpression(out);
		second.displayExpression(out);
		out.endElement();
	}
	
}
