package com.inet.viewer;

/**
 * A node of the group tree: a group of the report with its name and the part of the report it
 * covers. It is the user object of the tree nodes of {@link SwingGroupView}.
 */
public class GroupTreeNode extends ScrollTarget {

    private final String name;

    private final int requestType;

    /**
     * Creates a group tree node.
     * @param name the name of the group, shown in the tree
     * @param startPage the first page of the group, 1-based
     * @param startY the start of the group on its first page, in twips
     * @param endPage the last page of the group, 1-based
     * @param endY the end of the group on its last page, in twips
     * @param requestType the kind of the node; 3 marks a magnifier node, which the tree shows
     *            with the magnifier icon
     */
    public GroupTreeNode( String name, int startPage, int startY, int endPage, int endY, int requestType ) {
        // The page and y range go to ScrollTarget; this class adds only the name and the kind.
        super( startPage, startY, endPage, endY );
        this.name = name;
        this.requestType = requestType;
    }

    /**
     * @return the name of the group
     */
    public String getName() {
        return name;
    }

    /**
     * @return the kind of the node; 3 marks a magnifier node
     */
    public int getRequestType() {
        return requestType;
    }

    /**
     * @return the name, shown by the tree
     */
    @Override
    public String toString() {
        // The tree renders its user object with toString, so this is the text of the row.
        return name;
    }
}
