package unnamed;

/**
 * He thong cua game do SystemFactory tao khi nap MainGameCanvas; chua co thanh phan nao duoc dung.
 */
public class GameSystem {
}
