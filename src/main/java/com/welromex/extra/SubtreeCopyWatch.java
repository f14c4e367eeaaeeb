/*
 * Collects each node matched by a Selection during a streamed pass and writes it to a
 * SequenceWriter. When the selection can match element content, each activation returns a
 * TinyBuilder that records the matched subtree; otherwise it returns an AttributeCopier that
 * writes to the same writer. Nested matches reserve slots in pendingOutput in activation order and
 * are written only when the outermost match deactivates, so an outer node comes before the nodes
 * inside it.
 */
package com.welromex.extra;

import com.welromex.schema.Selection;
import com.welromex.validate.Watch;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.EmptySequence;

public class SubtreeCopyWatch implements Watch {
	
	Selection selection;
	SequenceWriter pusher;
	Stack builderStack = new Stack();
	List pendingOutput = new ArrayList(5);
	PipelineConfiguration pipe;
	int forestSize = 0;
	TinyBuilder previousBuilder;
	
	public SubtreeCopyWatch(Selection select, PipelineConfiguration pipe, SequenceWriter pusher) {
		selection = select;
		this.pipe = pipe;
		this.pusher = pusher;
	}

	public Receiver activate(int locationId) throws ValidationException {
		if(selection.canMatchElementContent()) {
			TinyBuilder builder;
			// A newly made builder counts as 0 and is then reused while the count is below 50, so
			// one builder takes its first tree plus 50 more. Nested matches always get a new
			// builder, because the outer one is still being filled.
			if(pendingOutput.size()==0) { // top level: reuse a cached TinyBuilder for up to 50 trees
				if(forestSize < 50 && previousBuilder != null) {
					builder = previousBuilder;
					forestSize++;
				}
				else {
					forestSize = 0;
					builder = new TinyBuilder();
					previousBuilder = builder;
				}
			}
			else
				builder = new TinyBuilder();
			builder.setPipelineConfiguration(pipe);
			PendingItem item = new PendingItem(pendingOutput.size(), builder);
			pendingOutput.add(EmptySequence.getInstance());
			builderStack.push(item);
			return builder;
		}
		else {
			AttributeCopier copier = new AttributeCopier(selection, pusher);
			builderStack.push(copier);
			return copier;
		}
	}
	
	public void close() throws XPathException {
		pusher.close();
	}

	/**
	 * Example: outer A takes slot 0 and inner B takes slot 1. B ends first and fills slot 1, then
	 * A fills slot 0, the stack empties, and A then B are written.
	 */
	public void deactivate(int locationId) throws XPathException {
		Object o = builderStack.pop();
		if(o instanceof PendingItem) {
			PendingItem item = (PendingItem)o;
			pendingOutput.set(item.sequence, item.builder.getCurrentRoot());
		}
		if(builderStack.isEmpty()) {
			for(int i=0; i<pendingOutput.size(); i++)
				pusher.write((NodeInfo)pendingOutput.get(i));
			pendingOutput.clear();
		}
	}

	public int getOriginDepth() {
		return -1;
	}

	public Selection getSelection() {
		return selection;
	}

	public void setPipelineConfiguration(PipelineConfiguration pipe) {
		this.pipe = pipe;
	}
	
	public void setNamespaceResolver(NamespaceResolver namespaceResolver) {
	}

	public void setOriginDepth(int depth) {
	}
	
	private static class PendingItem {
		public int sequence;
		public TinyBuilder builder;
		
		public PendingItem(int sequence, TinyBuilder builder) {
			this.sequence = sequence;
			this.builder = builder;
		}
	}
	
}
