/*
 * Filters a stream of document events so that only nodes reachable along a path map, built from an
 * XPath or XQuery expression, reach the underlying receiver. Each start tag moves from one set of
 * path-map nodes to the next, with one set per open element kept on a stack, and the element is
 * forwarded when an arc from the current set matches its name. When a matched target is atomized
 * or returnable, everything below that element is copied without matching until it closes.
 * Namespace declarations on dropped elements are held back and replayed on the first copied
 * descendant.
 */
package com.welromex.extra;

import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A projector is a filter in a Receiver pipeline that passes on a filtered
 * copy of the document it receives. The document is filtered under the
 * control of a PathMap, which is a projection of an XPath or XQuery
 * expression onto the document: nodes that are not needed for the
 * application are filtered out.
 * <p>
 * The Projector has no serialization functionality of its own; the
 * filtered events are passed to the underlying receiver.
 * </p>
 */
public class Projector extends ProxyReceiver {

	/**
	 * One path-map node set per open element, with the root's set at the bottom; inside a copy-all
	 * subtree a placeholder string is pushed instead, which is only ever popped because every
	 * handler that peeks returns early in such a subtree.
	 */
	private Stack pathPositionStack;
	/**
	 * One Boolean per open element telling whether its start tag was forwarded; entry i belongs to
	 * the element at level i + 1.
	 */
	private Stack isCopiedStack;
	private int level = 0;
	/**
	 * Level of the element whose whole subtree is being copied, or Integer.MAX_VALUE when there is
	 * none, so the comparisons against level fail outside such a subtree.
	 */
	private int copyAllLevel = Integer.MAX_VALUE;
	private int inputNodes = 0;
	private int outputNodes = 0;
	private boolean displayStatistics = false;

	/**
	 * Namespace codes declared on elements that were not forwarded, in document order, held until
	 * a copied descendant needs them.
	 */
	private int[] nsStack = new int[20];
	private int nsStackTop = 0;
	/**
	 * Entry level - 1 counts how many nsStack entries the element at that level added, so
	 * endElement can drop exactly those.
	 */
	private int[] nsCountStack = new int[20];

	public Projector(PathMap.PathMapRoot pathMapRoot) {
		pathPositionStack = new Stack();
		isCopiedStack = new Stack();
		pathPositionStack.push(new PathMap.PathMapNodeSet(pathMapRoot));
	}

	public void setPipelineConfiguration(PipelineConfiguration pipe) {
		super.setPipelineConfiguration(pipe);
		displayStatistics = pipe.getConfiguration().isTiming();
	}

	public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
		level++;
		inputNodes++;
		// A slot at index level - 1 must exist before namespace() increments it.
		if (level > nsCountStack.length) {
			int[] grownCounts = new int[nsCountStack.length * 2];
			System.arraycopy(nsCountStack, 0, grownCounts, 0, nsCountStack.length);
			nsCountStack = grownCounts;
		}
		boolean elementCopied = false;
		// Strictly below the element that switched on copy-all mode, every element is forwarded
		// with no matching.
		if (level > copyAllLevel) {
			super.startElement(nameCode, typeCode, locationId, properties);
			elementCopied = true;
			pathPositionStack.push("dummy");
		} else {
			PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
			PathMap.PathMapNodeSet newState = new PathMap.PathMapNodeSet();
			boolean foundMatch = false;
			Iterator nodeIter = state.iterator();
			while (nodeIter.hasNext()) {
				PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
				PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
				for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
					PathMap.PathMapArc arc = pathMapArcs[arcIndex];
					AxisExpression step = arc.getStep();
					NodeTest test = step.getNodeTest();
					// The name code is masked to its fingerprint, so the prefix plays no part in
					// the match.
					if (test.matches(Type.ELEMENT, nameCode & NamePool.FP_MASK, typeCode)) {
						// We have a matching arc
						foundMatch = true;
						PathMap.PathMapNode target = arc.getTarget();
						newState.add(target);
						if (target.isAtomized() || target.isReturnable()) {
							// This is one of the nodes required in the result of
							// the query. Therefore, it must be copied
							// completely
							// (but not the descendants of other nodes along the
							// path).
							copyAllLevel = level;
						}
					}
					// A descendant step can still match deeper down, so its source node stays in
					// the new state whether or not this element matched.
					if (step.getAxis() == Axis.DESCENDANT) {
						newState.add(pathNode);
					}
				}
			}
			// Pushed even when nothing matched, so endElement can always pop exactly one entry.
			pathPositionStack.push(newState);
			if (foundMatch) {
				super.startElement(nameCode, typeCode, locationId, properties);
				elementCopied = true;
			}
		}
		if (elementCopied) {
			// eliminate redundant copies of namespace declarations
			outputNodes++;
			int pendingNamespaces = 0;
			// Walks outward from the parent (index level - 2, as this element's flag is not pushed
			// yet), adding the namespace counts of dropped ancestors until the nearest forwarded
			// one. For example, if a dropped root declared two namespaces and this is its child, i
			// = 0 gives pendingNamespaces = 2.
			for (int i = level - 2; i >= 0; i--) {
				if ((Boolean) isCopiedStack.get(i)) {
					break;
				} else {
					pendingNamespaces += nsCountStack[i];
				}
			}
			// Replays those most recent entries, skipping any whose upper 16 bits recur in a later
			// entry, so only the innermost of them is emitted.
			for (int i = nsStackTop - pendingNamespaces; i < nsStackTop; i++) {
				boolean duplicate = false;

				for (int j = i + 1; j < nsStackTop; j++) {
					if ((nsStack[j] & 0xffff0000) == (nsStack[i] & 0xffff0000)) {
						duplicate = true;
					}
				}
				if (!duplicate) {
					super.namespace(nsStack[i], 0);
				}
			}
		}
		// Pushed after the replay so that the ancestor walk above starts at the parent.
		isCopiedStack.push(elementCopied);
	}

	public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
			throws XPathException {
		inputNodes++;
		// Attributes of a dropped element are never forwarded.
		if ((Boolean) isCopiedStack.peek()) {
			if (level >= copyAllLevel) {
				super.attribute(nameCode, typeCode, value, locationId, properties);
				outputNodes++;
				return;
			}
			// Outside copy-all mode an attribute is forwarded if any arc from this element's state
			// accepts its name; returning on the first match sends it at most once.
			PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
			Iterator nodeIter = state.iterator();
			while (nodeIter.hasNext()) {
				PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
				PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
				for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
					PathMap.PathMapArc arc = pathMapArcs[arcIndex];
					AxisExpression step = arc.getStep();
					NodeTest test = step.getNodeTest();
					if (test.matches(Type.ATTRIBUTE, nameCode & NamePool.FP_MASK, typeCode)) {
						super.attribute(nameCode, typeCode, value, locationId, properties);
						outputNodes++;
						return;
					}
				}
			}
		}
	}

	public void namespace(int namespaceCode, int properties) throws XPathException {
		if ((Boolean) isCopiedStack.peek()) {
			super.namespace(namespaceCode, properties);
		} else {
			// we have to handle namespace nodes specially, because we
			// don't know whether we need them until we see the first child
			// element: so there's special handling in startElement() to copy
			// them
			// if this element opens the floodgates... but if no child element
			// is
			// output, then we need to discard these namespace nodes afterwards

			if (nsStack.length <= nsStackTop) {
				int[] grownNs = new int[nsStack.length * 2];
				System.arraycopy(nsStack, 0, grownNs, 0, nsStackTop);
				nsStack = grownNs;
			}
			// Kept until a copied descendant replays it, or discarded when this element closes.
			nsStack[nsStackTop++] = namespaceCode;
			nsCountStack[level - 1]++;
		}
	}

	public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
		inputNodes++;
		// Inside a copy-all subtree, including the element that started it, text passes straight
		// through; otherwise it needs an arc whose test accepts text nodes.
		if (level >= copyAllLevel) {
			super.characters(chars, locationId, properties);
			outputNodes++;
		} else {
			PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
			Iterator nodeIter = state.iterator();
			while (nodeIter.hasNext()) {
				PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
				PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
				for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
					PathMap.PathMapArc arc = pathMapArcs[arcIndex];
					AxisExpression step = arc.getStep();
					NodeTest test = step.getNodeTest();
					if (test.matches(Type.TEXT, -1, -1)) {
						super.characters(chars, locationId, properties);
						outputNodes++;
						return;
					}
				}
			}
		}
	}

	public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
		inputNodes++;
		if (level >= copyAllLevel) {
			super.comment(chars, locationId, properties);
			outputNodes++;
			return;
		}
		PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
		Iterator nodeIter = state.iterator();
		while (nodeIter.hasNext()) {
			PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
			PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
			for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
				PathMap.PathMapArc arc = pathMapArcs[arcIndex];
				AxisExpression step = arc.getStep();
				NodeTest test = step.getNodeTest();
				if (test.matches(Type.COMMENT, -1, -1)) {
					super.comment(chars, locationId, properties);
					outputNodes++;
					return;
				}
			}
		}
	}

	public void processingInstruction(String target, CharSequence data, int locationId, int properties)
			throws XPathException {
		inputNodes++;
		if (level >= copyAllLevel) {
			super.processingInstruction(target, data, locationId, properties);
			outputNodes++;
			return;
		}
		PathMap.PathMapNodeSet state = (PathMap.PathMapNodeSet) pathPositionStack.peek();
		Iterator nodeIter = state.iterator();
		while (nodeIter.hasNext()) {
			PathMap.PathMapNode pathNode = (PathMap.PathMapNode) nodeIter.next();
			PathMap.PathMapArc[] pathMapArcs = pathNode.getArcs();
			for (int arcIndex = 0; arcIndex < pathMapArcs.length; arcIndex++) {
				PathMap.PathMapArc arc = pathMapArcs[arcIndex];
				AxisExpression step = arc.getStep();
				NodeTest test = step.getNodeTest();
				// The target gets a fingerprint with empty prefix and URI so name tests on
				// processing instructions can compare it; it is allocated again for each arc
				// checked.
				int fingerprint = getNamePool().allocate("", "", target);
				if (test.matches(Type.PROCESSING_INSTRUCTION, fingerprint, -1)) {
					super.processingInstruction(target, data, locationId, properties);
					outputNodes++;
					return;
				}
			}
		}
	}

	public void endElement() throws XPathException {
		// Pops mirror the pushes of startElement: one copied flag and one path state per element.
		boolean wasCopied = (Boolean) isCopiedStack.pop();
		if (wasCopied) {
			super.endElement();
		}
		pathPositionStack.pop();
		level--;
		// Closing the element that set copyAllLevel ends copy-all mode before its following
		// siblings arrive.
		if (level < copyAllLevel) {
			copyAllLevel = Integer.MAX_VALUE;
		}
		// After the decrement, level indexes the closing element's slot, so its held namespaces
		// are discarded and the slot is zeroed for the next sibling.
		nsStackTop -= nsCountStack[level];
		nsCountStack[level] = 0;
	}

	public void endDocument() throws XPathException {
		if (displayStatistics) {
			outputStatistics(System.err);
		}
		super.endDocument();
	}

	public void outputStatistics(PrintStream out) {
		out.println("Document projection for " + getSystemId());
		// Integer percentage: 200 input and 50 output nodes give 100 - 25 = 75%. At least one
		// input node must have been counted, since inputNodes is the divisor.
		out.println("-- Input nodes " + inputNodes + "; output nodes " + outputNodes + "; reduction = "
				+ (100 - ((100 * outputNodes) / inputNodes)) + "%");
	}

	/**
	 * Command-line test: the arguments are the source file, "xpath" or "xquery",
	 * and the XPath expression or the query file.
	 */

	public static void main(String[] args) throws Exception {
		Configuration config = new Configuration();
		StreamSource source = new StreamSource(new File(args[0]));
		Expression exp;
		// args[0] names the source document, args[1] selects xpath or xquery, and args[2] holds
		// the expression text or the query file name.
		if (args[1].equals("xpath")) {
			XPathEvaluator xpath = new XPathEvaluator(config);
			XPathExpression xpathExpression = xpath.createExpression(args[2]);
			exp = xpathExpression.getInternalExpression();
		} else if (args[1].equals("xquery")) {
			StaticQueryContext sqc = new StaticQueryContext(config);
			sqc.setBaseURI(new File(args[2]).toURI().toString());
			FileReader reader = new FileReader(args[2]);
			XQueryExpression xqe = sqc.compileQuery(reader);
			reader.close();
            exp = xqe.getExpression();
		} else {
			throw new IllegalArgumentException("second argument must be xpath or xquery");
		}

		PathMap initialPath = new PathMap(exp);
		PathMap.PathMapRoot contextRoot = null;
		PathMap.PathMapRoot[] roots = initialPath.getPathMapRoots();
		for (int i = 0; i < roots.length; i++) {
			// Each root is reduced to downward axes, the only steps the projector follows; just
			// the first root starting at the document root is kept.
			PathMap.PathMapRoot newRoot = initialPath.reduceToDownwardsAxes(roots[i]);
			if (newRoot.getRootExpression() instanceof RootExpression) {
				if (contextRoot != null) {
					System.err.println("*** More than one root matches!!!");
				} else {
					contextRoot = newRoot;
				}
			}

		}

		initialPath.diagnosticDump(System.err);
		if (contextRoot == null) {
			System.err.println("*** No path for context document!!!");
			return;
		}

		StreamResult result = new StreamResult(System.out);
		Properties props = new Properties();
		props.setProperty("method", "xml");
		props.setProperty("indent", "yes");
		PipelineConfiguration pipe = config.makePipelineConfiguration();
		Receiver serializer = config.getSerializerFactory().getReceiver(result, pipe, props);
		Projector projector = new Projector(contextRoot);
		// The configuration is set before sending so the statistics flag is known; the sender then
		// streams the source through the projector into the indented XML serializer on standard
		// output.
		projector.setPipelineConfiguration(pipe);
		projector.setUnderlyingReceiver(serializer);
		Sender sender = new Sender(pipe);
		sender.send(source, projector);
	}

}
