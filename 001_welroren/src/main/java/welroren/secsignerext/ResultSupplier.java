package welroren.secsignerext;

@FunctionalInterface
public interface ResultSupplier {
    ResultData createResult();
}
