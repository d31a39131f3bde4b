package unnamed;

/**
 * Callback đơn giản, cho phép truyền kết quả true/false.
 *
 * Ví dụ:
 *   Callback cb = new Callback() {
 *       public void onResult(boolean success) {
 *           if (success) System.out.println("OK");
 *           else System.out.println("Thất bại");
 *       }
 *   };
 */
public interface Callback {

    /**
     * Gọi lại kết quả khi hoàn tất thao tác.
     * @param success true nếu thành công, false nếu lỗi
     */
    void onResult(boolean success);
}
