package unnamed;

/**
 * A request builder for creating requests with typed resource data types.
 *
 * @param <TranscodeType> The type of resource data the request produces.
 */
@SuppressWarnings("unused")
public final class TypedRequestBuilder<TranscodeType>
    extends RequestBuilderBase<TypedRequestBuilder<TranscodeType>, TranscodeType> {
}
