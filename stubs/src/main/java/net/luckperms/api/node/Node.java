// 替身（stand-in）：LuckPerms 的权限节点
package net.luckperms.api.node;

/**
 * A class here, whereas LuckPerms declares Node as an interface.
 */
public class Node {
    private final String key;

    private Node(String key) {
        this.key = key;
    }

    public static Builder builder(String key) {
        return new Builder(key);
    }

    public String getKey() {
        return key;
    }

    public static class Builder {
        private final String key;

        private Builder(String key) {
            this.key = key;
        }

        public Node build() {
            return new Node(key);
        }
    }
}
