/*
 * Defines the storage contract the rest of the plugin uses: lifecycle calls, per-player balance
 * reads and writes, a ranking and an overall total, and history queries over a time span. Each add
 * and remove exists both with and without an operator name.
 */
package top.zaltavel.ch.cHSSponsors.storage;

import java.util.List;
import java.util.Map;

import top.zaltavel.ch.cHSSponsors.model.SponsorshipRecord;

public interface StorageInterface {
    void initialize();
    void close();
    
    // 玩家赞助数据相关方法
    void addSponsorship(String playerName, double amount);
    void removeSponsorship(String playerName, double amount);
    double getSponsorship(String playerName);
    List<Map.Entry<String, Double>> getTopSponsors(int limit);
    List<String> getAllSponsors();
    double getTotalSponsorship();
    
    // 历史记录相关方法
    void addSponsorship(String playerName, double amount, String operator);
    void removeSponsorship(String playerName, double amount, String operator);
    List<SponsorshipRecord> getHistory(String playerName, long startTime, long endTime);
    double getTotalBetween(long startTime, long endTime);
}
