package io.tornebex.tornebex.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the "errors" array in a 4xx body, e.g. {"code":1043,"message":"..."}.
 */
public class ApiError {

    public int code;
    public String message;

    public ApiError(int code) {
        this.code = code;
    }

    /**
     * Codes in list order, so indexOf tells whether a code is present. A null list gives an
     * empty one.
     */
    public static List<Integer> getErrorCodes(List<ApiError> errors) {
        List<Integer> codes = new ArrayList<>();
        if (errors != null) {
            for (ApiError error : errors) {
                codes.add(error.code);
            }
        }
        return codes;
    }
}
