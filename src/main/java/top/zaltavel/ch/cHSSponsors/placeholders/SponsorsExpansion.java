/*
 * Answers PlaceholderAPI requests under the sponsors identifier by reading totals and rankings
 * from the shared storage. onRequest matches params in order: total, amount, rank, top_name_N,
 * top_amount_N, and anything else returns null. Amounts are printed with two decimals, and a
 * missing player or an out-of-range rank maps to fixed fallback text rather than an error.
 */
package top.zaltavel.ch.cHSSponsors.placeholders;

import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

import top.zaltavel.ch.cHSSponsors.CHSSponsors;
import top.zaltavel.ch.cHSSponsors.storage.StorageInterface;

/**
 * PlaceholderAPI 扩展类
 * 提供赞助相关的变量替换功能
 */
public class SponsorsExpansion extends PlaceholderExpansion {
    private final CHSSponsors plugin;
    private final StorageInterface storage;

    public SponsorsExpansion(CHSSponsors plugin, StorageInterface storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * 获取扩展的标识符
     * 用于在 PAPI 中识别此扩展
     */
    @Override
    public String getIdentifier() {
        return "sponsors";
    }

    /**
     * 获取扩展的作者
     */
    @Override
    public String getAuthor() {
        // Uses the first author listed in the plugin description.
        return plugin.getDescription().getAuthors().get(0);
    }

    /**
     * 获取扩展的版本
     */
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * 指示此扩展在 PAPI 重载时是否保持注册
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * 处理占位符请求
     *
     * @param player 玩家
     * @param params 占位符参数
     * @return 替换后的值
     */
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // 获取赞助榜总赞助金额
        if (params.equals("total")) {
            return String.format("%.2f", storage.getTotalSponsorship());
        }
        
        // 获取玩家的赞助金额
        if (params.equals("amount")) {
            // With no player to look up, the amount falls back to 0.00.
            if (player == null) {
                return "0.00";
            }
            return String.format("%.2f", storage.getSponsorship(player.getName()));
        }
        
        // 获取玩家的赞助排名
        if (params.equals("rank")) {
            if (player == null) {
                return "未排名";
            }
            // Fetches every ranked entry and scans for an exact name match, so the rank is the
            // 1-based position in storage order; a name absent from the list reads as 未排名.
            List<Map.Entry<String, Double>> topList = storage.getTopSponsors(Integer.MAX_VALUE);
            int rank = 1;
            for (Map.Entry<String, Double> entry : topList) {
                if (entry.getKey().equals(player.getName())) {
                    return String.valueOf(rank);
                }
                rank++;
            }
            return "未排名";
        }
        
        // 获取第N名赞助玩家的名字
        if (params.startsWith("top_name_")) {
            try {
                // Nine is the length of top_name_, so top_name_3 parses 3, fetches the top three
                // and returns entry index 2; a non-numeric suffix such as top_name_x lands in the
                // catch.
                int rank = Integer.parseInt(params.substring(9));
                List<Map.Entry<String, Double>> topList = storage.getTopSponsors(rank);
                // Rank 0 or below, or a rank beyond the number of sponsors stored, returns 无
                // instead of indexing outside the list.
                if (rank < 1 || rank > topList.size()) {
                    return "无";
                }
                return topList.get(rank - 1).getKey();
            } catch (NumberFormatException e) {
                return "无";
            }
        }
        
        // 获取第N名赞助玩家的金额
        if (params.startsWith("top_amount_")) {
            try {
                // Eleven is the length of top_amount_; top_amount_1 reads the leader's amount,
                // formatted like 125.00.
                int rank = Integer.parseInt(params.substring(11));
                List<Map.Entry<String, Double>> topList = storage.getTopSponsors(rank);
                if (rank < 1 || rank > topList.size()) {
                    return "0.00";
                }
                return String.format("%.2f", topList.get(rank - 1).getValue());
            } catch (NumberFormatException e) {
                return "0.00";
            }
        }
        
        return null; // 返回 null 表示无效的占位符
    }
}
