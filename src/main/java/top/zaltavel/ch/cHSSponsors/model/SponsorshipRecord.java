/*
 * Immutable value for one sponsorship change: the player, the amount, the kind of operation, who
 * performed it and when. ExportManager reads each getter to build one row of the history CSV.
 */
package top.zaltavel.ch.cHSSponsors.model;

public class SponsorshipRecord {
    private final String playerName;
    private final double amount;
    private final String operationType;
    private final String operator;
    /**
     * Epoch milliseconds; the export turns this value into a Date before formatting it.
     */
    private final long timestamp;
    
    public SponsorshipRecord(String playerName, double amount, String operationType, String operator, long timestamp) {
        this.playerName = playerName;
        this.amount = amount;
        this.operationType = operationType;
        this.operator = operator;
        this.timestamp = timestamp;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    public double getAmount() {
        return amount;
    }
    
    public String getOperationType() {
        return operationType;
    }
    
    public String getOperator() {
        return operator;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
}
