package com.welromex.schema;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 *  A Wildcard is a special schema component, described as an ElementWildcard or AttributeWildcard
 */

public class Wildcard
        extends SchemaStructure
 implements    SchemaComponent, SerializableSchemaComponent, Term{

    /**
     * null means there is no allowed-list restriction, while an empty set means no namespace is
     * allowed. allowsAny, toString and serialize depend on this difference.
     */
    protected Set allowedNamespaces = null;

    /**
     * When set, matches also rejects the empty namespace, not just this one.
     */
    private String disallowedNamespace = null;
    // allows exclusion of a single target namespace

    private String processContents = "strict";

    private boolean inexpressible = false;
    // true if the wildcard is defined in the schema, but cannot be expressed with just one
    // allowedNamespaces or disallowedNamespace. (So the actual namespace list for an element/attribute
    // is not going to match the one defined in the schema).

    public Wildcard() {
    }

    public boolean isInexpressible() {
        return inexpressible;
    }

    /**
     *  Determine if all namespaces are allowed
     */
    public final boolean allowsAny() {
        // An empty allowed set counts as restricted, so this returns false for it.
        return allowedNamespaces == null && disallowedNamespace == null;
    }

    /**
     *  Set no namespaces allowed (including the 0-length uri ##local)
     */
    public void setNoNamespacesAllowed() {
        // This replaces any existing set, dropping namespaces added earlier.
        allowedNamespaces = new HashSet(3);
    }

    /**
     *  Add an allowed namespace
     */
    public void addAllowedNamespace(String namespace) {
        if (allowedNamespaces == null) {
            allowedNamespaces = new HashSet(3);
        }
        allowedNamespaces.add(namespace);
    }

    /**
     * Set the namespace that is disallowed
     */
    public void setDisallowedNamespace(String namespace) {
        disallowedNamespace = namespace;
    }

    /**
     *  Get the namespace that is disallowed
     */
    public String getDisallowedNamespace() {
        return disallowedNamespace;
    }

    /**
     *  Determine if a URI is allowed
     */
    public boolean matches(String uri) {
        // uri must not be null, since equals is called on it.
        if (uri.equals(disallowedNamespace)) {
            return false;
        }
        // a wildcard that disallows a namespace never matches the empty namespace
        if (uri.equals("") && disallowedNamespace != null) {
            return false;
        }
        // When both the exclusion and the list are set, a URI must pass both.
        if (allowedNamespaces != null) {
            return allowedNamespaces.contains(uri);
        }
        return true;
    }

    /**
     *  Get an iterator over the allowed namespaces
     */
    public Iterator getAllowedNamespaces() {
        if (allowedNamespaces == null) {
            // Returns null rather than an empty iterator for an unrestricted list, and callers
            // test for null.
            return null;
        }
        return allowedNamespaces.iterator();
    }

    /**
     *  Get the processContents keyword
     */

    public String getProcessContents() {
        return processContents;
    }

    /**
     * Set the processContents keyword
     */
    public void setProcessContents(String process) {
        processContents = process;
    }


    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        return true;
    }

    /**
     * Convert to a string
     */

    public String toString() {
        // An exclusion takes precedence in the display, whatever the allowed set holds.
        if (disallowedNamespace != null) {
            return "##other";
        }
        if (allowedNamespaces == null) {
            return "##all";
        }
        StringBuffer sb = new StringBuffer(100);
        sb.append('{');
        Iterator iter = allowedNamespaces.iterator();
        while (iter.hasNext()) {
            String s = (String)iter.next();
            sb.append(s);
            sb.append(' ');
        }
        // Only the opening brace means the set is empty. Otherwise {"a","b"} becomes "{a b}:*"
        // once the trailing space is replaced.
        if (sb.length() == 1) {
            return "##nothing (no permitted namespaces)";
        } else {
            sb.replace(sb.length() - 1, sb.length(), "}:*");
            return sb.toString();
        }
    }

    /**
     * Determine whether this Wildcard is a subset of a super-Wildcard.
     * This implementation is conservative, except in checking the trivial case,
     * in which both wildcards are the same.
     * The cases where it will decide there's no subset relationship are as follows:
     * 1. this Wildcard accepts (##any or ##other), and its super-Wildcard accepts and is not the same
     * 2. this Wildcard disallows a namespace and the super-wildcard disallows a different namespace
     */
    public boolean isIntensionalSubset(Wildcard sup) {
        if (sup.allowedNamespaces == null && sup.disallowedNamespace == null) {
            // case of sup allowing and sub allowing
            return true;
        } else
        if (disallowedNamespace != null && disallowedNamespace.equals(sup.disallowedNamespace)) {
            return true;
        } else
        if (allowedNamespaces != null) {
            if (sup.allowedNamespaces != null) {
                if (sup.allowedNamespaces.containsAll(allowedNamespaces)) {
                    return true;
                }
            }
            // A list-based wildcard fits inside an exclusion-based one only if it allows neither
            // the excluded namespace nor the empty namespace, which the exclusion side never
            // matches.
            if (sup.disallowedNamespace != null) {
                if (!matches(sup.disallowedNamespace)) {
                    if (!matches("")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Determine whether this Wildcard overlaps with another
     */

    public boolean overlaps(Wildcard other) {
        if (allowedNamespaces  == null && disallowedNamespace == null)
          return true;
        if (other.allowedNamespaces  == null && other.disallowedNamespace == null)
          return true;
        if (disallowedNamespace != null && other.disallowedNamespace != null)
          return true;
        // one of the above must provide allowed or disallowed namespaces
        if (disallowedNamespace != null && other.allowedNamespaces != null) {
            // Example: other allows only "urn:x" and this excludes "urn:x", so there is no
            // overlap. Sets of more than two entries fall through and count as overlapping.
            switch (other.allowedNamespaces.size()) {
                case 1: if (other.allowedNamespaces.contains(disallowedNamespace) || other.allowedNamespaces.contains("")) {
                           return false;
                        }
                        break;
                case 2: if (other.allowedNamespaces.contains(disallowedNamespace) && other.allowedNamespaces.contains("")) {
                           return false;
                        }
                        break;
            }
        }
        if (other.disallowedNamespace != null && allowedNamespaces != null) {
            switch (allowedNamespaces.size()) {
                case 1: if (allowedNamespaces.contains(other.disallowedNamespace) || allowedNamespaces.contains("")) {
                           return false;
                        }
                        break;
                case 2: if (allowedNamespaces.contains(other.disallowedNamespace) && allowedNamespaces.contains("")) {
                           return false;
                        }
                        break;
            }
        }
        if (allowedNamespaces != null && other.allowedNamespaces != null) {
            // retainAll works on a copy so that other's set is not modified.
            HashSet copy = new HashSet(other.allowedNamespaces);
            copy.retainAll(allowedNamespaces);
            return !copy.isEmpty();
        }

        // the only remaining possibility is that there are allowed and disallowed namespaces, in which
        // case we might need an instance to be sure there's an overlap.

        return true;
    }

     public static boolean isNotStronger(String str1, String str2) {
         // indexOf ranks skip 0, lax 5 and strict 9, so isNotStronger("lax","strict") is true and
         // isNotStronger("strict","skip") is false. A keyword not in this string ranks -1.
         String ranking = "skip lax strict";
         int r1 = ranking.indexOf(str1);
         int r2 = ranking.indexOf(str2);
         return (r1 <= r2);
     }


    /**
     * Static method to construct the intersection of two wildcards
     */

    public static Wildcard makeIntersection(Wildcard wat1, Wildcard wat2) {
        Iterator allowed1 = wat1.getAllowedNamespaces();
        Iterator allowed2 = wat2.getAllowedNamespaces();
        String disallowed1 = wat1.getDisallowedNamespace();
        String disallowed2 = wat2.getDisallowedNamespace();
        Wildcard result = new Wildcard();
        // The result takes processContents and location from wat1 only.
        result.setProcessContents(wat1.getProcessContents());
        result.setLocator(wat1);
        // When either side has a list, the intersection is that list filtered through the other
        // side's matches.
        if (allowed1 != null) {
            result.setNoNamespacesAllowed();
            while (allowed1.hasNext()) {
                String ns = (String)allowed1.next();
                if (wat2.matches(ns)) {
                    result.addAllowedNamespace(ns);
                }
            }
        } else if (allowed2 != null) {
            result.setNoNamespacesAllowed();
            while (allowed2.hasNext()) {
                String ns = (String)allowed2.next();
                if (wat1.matches(ns)) {
                    result.addAllowedNamespace(ns);
                }
            }
        } else if (disallowed1 != null && disallowed2 != null) {
            String dis = null;
            // An exclusion of the empty string on one side defers to the other side's exclusion.
            if (disallowed1.equals("")) {
                dis = disallowed2;
            } else if (disallowed2.equals("")) {
                dis = disallowed1;
            } else if (disallowed1.equals(disallowed2)) {
                dis = disallowed1;
            } else {
                    // the pattern is ##other and ##other without a -##local. It's inexpressible.
                    // unfortuately, this means we can only get an approximation of the actual value
                    // for allowedNamespaces.
                result.setNoNamespacesAllowed();
                result.inexpressible = true;
            }
            // In the inexpressible branch dis stays null, so the result keeps only its empty
            // allowed set.
            result.setDisallowedNamespace(dis);
        } else if (disallowed1 == null) {
            // This returns the input object itself, so the caller shares it with the source
            // wildcard.
            return wat2;
        } else {
            return wat1;
        }
        return result;
    }

    /**
     * Static method to construct the union of two wildcards
     */

    public static Wildcard makeUnion(Wildcard wat1, Wildcard wat2) {
        Iterator allowed1 = wat1.getAllowedNamespaces();
        Iterator allowed2 = wat2.getAllowedNamespaces();
        String disallowed1 = wat1.getDisallowedNamespace();
        String disallowed2 = wat2.getDisallowedNamespace();
        Wildcard result = new Wildcard();
        result.setProcessContents(wat1.getProcessContents());
        result.setLocator(wat1);
        // An unrestricted side is returned as it is, and the result built above is discarded.
        if (wat1.allowsAny()) {
            return wat1;
        }
        if (wat2.allowsAny()) {
            return wat2;
        }
        if (allowed1 != null && allowed2 != null) {
            result.setNoNamespacesAllowed();
            while (allowed1.hasNext()) {
                String ns = (String)allowed1.next();
                result.addAllowedNamespace(ns);
            }
            while (allowed2.hasNext()) {
                String ns = (String)allowed2.next();
                if (!wat1.matches(ns)) {
                    result.addAllowedNamespace(ns);
                }
            }
        } else if (disallowed1 != null && disallowed2 != null) {
            if (disallowed1.equals(disallowed2)) {
                result.setDisallowedNamespace(disallowed1);
            } else {
                // Two different exclusions combine into an exclusion of the empty namespace only.
                result.setDisallowedNamespace("");
            }
        } else {
            Wildcard waAllowed = (allowed1 != null ? wat1 : wat2);
            Wildcard waDisallowed = (allowed1 != null ? wat2 : wat1);
            String disallowed = (disallowed1 != null ? disallowed1 : disallowed2);

            // Example: an exclusion of "" combined with a list containing "" gives an unrestricted
            // wildcard, because no disallowed namespace is set on the result.
            if (disallowed.equals("")) {
                if (!waAllowed.matches("")) {
                    result.setDisallowedNamespace("");
                }
            } else if (waAllowed.matches(disallowed)) {
                if (!waAllowed.matches("")) {
                    result.setDisallowedNamespace("");
                }
            } else if (waAllowed.matches("")) {
                // the result of this union is ##other,##local. It's inexpressible.
                result.inexpressible = true;
            } else {
                // The list contributes nothing beyond the exclusion, so the exclusion-based
                // wildcard itself is the union.
                return waDisallowed;
            }
        }
        return result;
    }


    /**
     * Serialize
     */
    public void serialize(SchemaModelSerializer serializer)
            throws XPathException {
        serializer.startElement("wildcard");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("processContents", getProcessContents());

        // A null list is written as "any" or "not", and a present list as "anyOf". The empty
        // namespace is always written as ##absent.
        if (allowedNamespaces == null) {
            if (disallowedNamespace == null) {
                serializer.emitAttribute("constraint", "any");
            } else {
                serializer.emitAttribute("constraint", "not");
                serializer.emitAttribute("namespaces",
                                              (disallowedNamespace.length() == 0 ?
                                               "##absent": disallowedNamespace));
            }
        } else {
            serializer.emitAttribute("constraint", "anyOf");
            FastStringBuffer fsb = new FastStringBuffer(200);
            Iterator iter = allowedNamespaces.iterator();
            while (iter.hasNext()) {
                // A separator goes before every entry except the first.
                if (fsb.length() != 0) {
                    fsb.append(' ');
                }
                String ns = (String)iter.next();
                fsb.append((ns.length() == 0 ? "##absent": ns));
            }
            serializer.emitAttribute("namespaces", fsb.toString());
        }
        serializer.endElement();
    }
}
