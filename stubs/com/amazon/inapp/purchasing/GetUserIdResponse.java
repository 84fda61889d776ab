//Stand-in for the Amazon in-app purchasing answer to a user id request.
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse {

	public enum GetUserIdRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final GetUserIdRequestStatus m_status;
	private final String m_userId;

	GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
		m_status = status;
		m_userId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return m_status;
	}

	public String getUserId() {
		return m_userId;
	}
}
