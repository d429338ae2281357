/*
 * Groups the JSON data carriers used elsewhere in the program as nested types, mostly immutable
 * records plus two mutable classes for batch progress. Records marked with ignoreUnknown skip
 * extra JSON properties instead of failing on them. The batch types work together:
 * BatchStartRequest carries the person rows and the signature placement and look, and
 * BatchRowProgress and BatchJobSummary report per-row and overall outcome. BatchPersonRow can be
 * copied with a photo attached through withPhoto.
 */
package com.jalbevo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

public class Models {

    /**
     * emailConfirmed is a primitive, so it can never hold null, while the String fields and the
     * features array can.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record AuthResponse(String token, String email, String fullName,
                                String tcNo, String userId, String[] features,
                                boolean emailConfirmed) {}

    /**
     * monthlyLimit is a boxed Integer so it can hold null, which the int monthlyUsed cannot; code
     * reading it must handle null before unboxing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Profile(String fullName, String email, String tcNo, String companyName,
                          String[] features, int monthlyUsed, Integer monthlyLimit,
                          boolean emailConfirmed) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record AppConfig(String privacyUrl, String latestVersion,
                            String downloadUrlMac, String downloadUrlWin) {}

    /** Result of a PIN test: success, optional message and lock flag. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record TestPinResult(boolean success, String message, boolean locked) {}

    /** Agent status snapshot. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record AgentStatus(boolean agentOnline, boolean tokenPresent,
                               String tokenLabel, String holderName, String tcNo,
                               String validFrom, String validTo, String issuer,
                               String updatedAt) {}

    /** Token status with certificate details. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record TokenStatusInfo(boolean present, String label, String holderName,
                                  String tcNo, String validFrom, String validTo,
                                  String issuer, String certSerial, String updatedAt) {}

    /** One signing job. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SigningJob(String jobId, String fileName, String status,
                             String createdAt, String downloadUrl) {}

    /**
     * One person row of a batch; photoBase64 holds image data as base64 text, and rowIndex ties
     * the row to its BatchRowProgress entry.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record BatchPersonRow(
            int    rowIndex,
            String fotoNo,
            String tcNo,
            String fullName,
            String belgeNo,
            String belgeDate,
            String gecerlilikDate,
            String qrUrl,
            String egitimMerkezi,
            String photoBase64,
            String egitimNo
    ) {
        /**
         * Returns a new row in which only photoBase64 is replaced and leaves this one unchanged;
         * the arguments must follow the record's component order, with egitimNo last, after the
         * photo.
         */
        public BatchPersonRow withPhoto(String b64) {
            return new BatchPersonRow(rowIndex, fotoNo, tcNo, fullName, belgeNo,
                    belgeDate, gecerlilikDate, qrUrl, egitimMerkezi, b64, egitimNo);
        }
    }

    /**
     * Mutable and unannotated, unlike the records; its record-style accessors let callers read it
     * with the same method syntax as the record types.
     */
    public static class BatchRowProgress {
        public String batchJobId;
        public int    rowIndex;
        public String fullName;
        public boolean success;
        public String error;
        public String signedCertPath;
        public String idCardPath;

        public String batchJobId()    { return batchJobId; }
        public int    rowIndex()      { return rowIndex; }
        public String fullName()      { return fullName; }
        public boolean success()      { return success; }
        public String error()         { return error; }
        public String signedCertPath(){ return signedCertPath; }
        public String idCardPath()    { return idCardPath; }
    }

    /**
     * Counters for a batch run; isComplete is a separate flag and is not computed from done,
     * failed and total.
     */
    public static class BatchJobSummary {
        public String  batchJobId;
        public int     total;
        public int     done;
        public int     failed;
        public boolean isComplete;

        public String  batchJobId() { return batchJobId; }
        public int     total()      { return total; }
        public int     done()       { return done; }
        public int     failed()     { return failed; }
        public boolean isComplete() { return isComplete; }
    }

    /**
     * Signature appearance options sent with a batch; fontSizePt is the font size in points.
     */
    public record SigAppearanceDto(
            String topText, float fontSizePt,
            boolean showFrame, boolean bold, boolean formatName) {}

    /**
     * The page number and the X, Y, width and height floats place one signature box, and the same
     * appearance applies to every row in rows.
     */
    public record BatchStartRequest(
            List<BatchPersonRow>  rows,
            int                   signPageNumber,
            float                 signX,
            float                 signY,
            float                 signWidth,
            float                 signHeight,
            SigAppearanceDto      appearance) {}

    /**
     * Reply to a batch start: the batch identifier plus a message.
     */
    public record BatchStartResponse(String batchId, String message) {}
}
