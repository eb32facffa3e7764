package unnamed;

public final class QuadrantMetrics extends ItemMetrics {
  public QuadrantMetrics() {
    super(
        /* isEan13= */ false,
        /* totalWidth= */ 1558,
        /* totalHeight= */ 620,
        /* leftPadding= */ 22,
        /* dividerWidth= */ 22,
        /* maxNumberHeight= */ 36,
        /* charListEndWidth= */ -1,
        /* charListEndMargin= */ 62);
  }

  @Override
  public int getLayoutWidth(int charIndex) {
    // Indices 0 through 8 are 156 wide; every later index is 155.
    return charIndex <= 8 ? 156 : 155;
  }

  @Override
  public int getLineCount() {
    return 10;
  }
}
