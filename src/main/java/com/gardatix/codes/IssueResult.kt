/*
 * Issuing either yields a code with its expiry and state, or a refusal reason.
 */
package com.gardatix.codes

sealed interface IssueResult {
    data class Issued(val code: String, val expiresAt: Long, val state: CodeState) : IssueResult
    data class Refused(val reason: String) : IssueResult
}
