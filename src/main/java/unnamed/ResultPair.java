package unnamed;

/**
 * Deprecated holder of one key and one value, both fixed at construction.
 */
@Deprecated
public class ResultPair {
  public final Key key;
  public final Value value;

  public ResultPair(Key key, Value value) {
    this.key = key;
    this.value = value;
  }

  public final Key getKey() {
    return this.key;
  }

  public final Value getValue() {
    return this.value;
  }
}
