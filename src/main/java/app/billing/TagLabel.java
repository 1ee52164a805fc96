/*
 * Function object whose shared INSTANCE returns the constant tag "YanHuo" for any non-null
 * StringJsonField receiver; InspectionSubmitTask passes it to addCall as the request's call tag.
 */
package app.billing;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class TagLabel extends Lambda<String> implements Function1<StringJsonField, String> {
    public static final TagLabel INSTANCE = new TagLabel();

    TagLabel() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public final String invoke(StringJsonField stringJsonField) {
        Intrinsics.checkNotNullParameter(stringJsonField, "$receiver");
        return "YanHuo";
    }
}
