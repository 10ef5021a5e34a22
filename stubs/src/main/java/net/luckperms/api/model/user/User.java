// 替身（stand-in）：LuckPerms 的用户；加入的节点即成为该在线玩家的权限
package net.luckperms.api.model.user;

import org.bukkit.entity.Player;

import net.luckperms.api.node.Node;

public class User {
    private final Player player;

    public User(Player player) {
        this.player = player;
    }

    public NodeMap data() {
        return new NodeMap();
    }

    public class NodeMap {
        /**
         * Returns nothing and grants the key to the online player at once, where LuckPerms returns
         * a DataMutateResult.
         */
        public void add(Node node) {
            player.permissions.add(node.getKey());
        }
    }
}
