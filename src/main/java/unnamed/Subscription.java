/*
 * Holds one subscription record as plain fields, each with a getter and setter, together with
 * retry count, retry limit and timestamp fields. toString formats the descriptive fields into a
 * labelled multi-line text. No setter checks its argument, so any value, null included, is stored
 * as given.
 */
package unnamed;

/**
 * Lớp Subscription: lưu thông tin đăng ký dịch vụ của người dùng.
 * Bao gồm nội dung, số thuê bao, phí,...
 */
public final class Subscription {

    /**
     * String fields start out initialised, so toString prints text for them until a setter stores
     * null.
     */
    private String number = "";
    private String content = "";
    private String phone = "";
    private String contentFee = "";
    private String languageFee = "";
    private int itemFee;
    private int unit;
    private boolean active;

    /**
     * Only stored here: retryCount is never compared against maxRetries in this class.
     */
    private int retryCount = 0;
    private int maxRetries = 0;
    /**
     * Defaults to 0 until setTimestamp is called.
     */
    private long timestamp;

    // ------------------------------------------------------
    // Các getter - setter

    public final int getItemFee() {
        return this.itemFee;
    }

    public final String getContentFee() {
        return this.contentFee;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final int getUnit() {
        return this.unit;
    }

    public final String getContent() {
        return this.content;
    }

    public final String getNumber() {
        return this.number;
    }

    public final String getLanguageFee() {
        return this.languageFee;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final void setUnit(int unit) {
        this.unit = unit;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final void setContentFee(String contentFee) {
        this.contentFee = contentFee;
    }

    public final void setItemFee(int itemFee) {
        this.itemFee = itemFee;
    }

    public final void setLanguageFee(String languageFee) {
        this.languageFee = languageFee;
    }

    // ------------------------------------------------------

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Only stored, and not part of toString.
     */
    public final void setActive(boolean active) {
        this.active = active;
    }

    // ------------------------------------------------------

    public final int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Takes any value, including negatives or values above maxRetries.
     */
    public final void setRetryCount(int n) {
        this.retryCount = n;
    }

    public final int getMaxRetries() {
        return this.maxRetries;
    }

    public final void setMaxRetries(int n) {
        this.maxRetries = n;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Stored as given with no unit conversion.
     */
    public final void setTimestamp(long t) {
        this.timestamp = t;
    }

    // ------------------------------------------------------
    // Hiển thị thông tin chi tiết

    public final String toString() {
        // Writes one labelled line per field, each ending in a newline, with a blank line after
        // the last. The retry values, active and timestamp are left out.
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer("Số thuê bao: ").append(this.number).append("\n").toString());
        sb.append(new StringBuffer("Nội dung: ").append(this.content).append("\n").toString());
        sb.append(new StringBuffer("Số điện thoại: ").append(this.phone).append("\n").toString());
        sb.append(new StringBuffer("Phí nội dung: ").append(this.contentFee).append("\n").toString());
        sb.append(new StringBuffer("Phí hạng mục: ").append(this.itemFee).append("\n").toString());
        sb.append(new StringBuffer("Tính đơn vị: ").append(this.unit).append("\n").toString());
        sb.append(new StringBuffer("Phí nhắc ngôn ngữ: ").append(this.languageFee).append("\n\n").toString());
        return sb.toString();
    }
}
