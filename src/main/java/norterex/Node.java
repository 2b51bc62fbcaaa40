package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A node of a tree.
 */
public interface Node {
    boolean isLeaf();

    @Nullable
    Node getParent();
}
