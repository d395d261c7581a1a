package i2;

public interface o_2 {
}
