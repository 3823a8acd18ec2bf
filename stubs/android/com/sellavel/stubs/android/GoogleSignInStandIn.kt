// Stand-in for Google's account sign-in service (Google Play services' Credential Manager provider, as
// credentials-play-services-auth reaches it), which cannot run here: Credential Manager finds it the way it finds
// providers, through the "androidx.credentials.CREDENTIAL_PROVIDER_KEY" meta-data of a service in the app's manifest,
// and it answers a Google ID-token request with the local test account, at once and without an account picker. The
// ID token is an unsigned JWT whose claims name the account; the backend stand-in reads them at its id-token grant.
// On API 34+ Credential Manager asks the platform's credential service first and comes here only where there is none
// (Robolectric's has no system service behind it, so the sign-in tests take it away).
package com.sellavel.stubs.android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
            ?: return executor.execute { callback.onError(NoCredentialException("No Google ID token was asked for")) }
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com").put("aud", option.serverClientId).put("sub", ACCOUNT_ID)
            .put("email", EMAIL).put("email_verified", true).put("name", NAME).put("iat", now).put("exp", now + 3600)
        option.nonce?.let { claims.put("nonce", it) }
        val credential = GoogleIdTokenCredential.Builder()
            .setId(EMAIL).setDisplayName(NAME).setIdToken(part("""{"alg":"none","typ":"JWT"}""") + "." + part(claims.toString()) + ".")
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("The Google sign-in stand-in stores nothing")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    private fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** The service whose manifest meta-data names the provider; Credential Manager never starts it. */
    class MetadataHolder : Service() {
        override fun onBind(intent: Intent?) = null
    }

    companion object {
        const val EMAIL = "google.tester@example.com"
        const val NAME = "Google Tester"
        private const val ACCOUNT_ID = "100000000000000000001"
    }
}
