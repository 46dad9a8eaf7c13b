package org.calnenia.android.common.dataaccess.error;

/**
 * Interface to an HTTP return code, which can be an indicator of a success or an error.
 */
public interface IHttpReturnCode extends IDataAccessError {
	enum HttpStatusCodeCategory {
		INFORMATIONAL,
		SUCCESS,
		REDIRECTION,
		CLIENT_ERROR,
		SERVER_ERROR,
		UNDEFINED;
	}

	/**
	 * Returns the HTTP status code.
	 * 
	 * @return HTTP status code
	 */
	int getCode();

	/**
	 * Returns the HTTP status code category. It is resolved from the HTTP status code (see {@link #getCode()}).
	 * 
	 * @return the HTTP status code category.
	 */
	default HttpStatusCodeCategory getCodeCategory() {
		// The checks run in rising order, each only an upper bound. For example, 404 fails the
		// first four checks and returns CLIENT_ERROR. Anything below 100 or from 600 up, including
		// negatives, is UNDEFINED.
		final int code = this.getCode();
		if(code < 100)
			return HttpStatusCodeCategory.UNDEFINED;
		if(code < 200)
			return HttpStatusCodeCategory.INFORMATIONAL;
		if(code < 300)
			return HttpStatusCodeCategory.SUCCESS;
		if(code < 400)
			return HttpStatusCodeCategory.REDIRECTION;
		if(code < 500)
			return HttpStatusCodeCategory.CLIENT_ERROR;
		if(code < 600)
			return HttpStatusCodeCategory.SERVER_ERROR;
		return HttpStatusCodeCategory.UNDEFINED;
	}
}
