package io.telvatec.presence

import io.telvatec.Platform
import io.telvatec.Resource
import io.telvatec.Response
import io.telvatec.auth.AuthClient
import io.telvatec.auth.AuthClientListener
import io.telvatec.auth.model.TokenResponse
import io.telvatec.logger.Logger
import io.telvatec.presence.models.ConnectionStatus
import io.telvatec.presence.models.GetPresenceRequest
import io.telvatec.presence.models.GetPresenceResponse
import io.telvatec.presence.models.GetUserDataRequest
import io.telvatec.presence.models.GetUserDataResponse
import io.telvatec.presence.models.SetPresenceRequest
import io.telvatec.presence.models.SetPresenceResponse
import io.telvatec.presence.models.SetUserDataRequest
import io.telvatec.presence.models.SetUserDataResponse
import io.telvatec.presence.models.UserPresence
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Channel to provide the Presence functionality
 */
@Suppress("unused")
class Channel(
	token: String,
	isSAT: Boolean,
	userId: String,
	channelId: String?,
	provisioningServiceUrl: String? = null,
	apiServiceUrl: String? = null
) {
	private val sessionAuthEnabled: Boolean = isSAT
	private val defaultProvisioningUrl = "https://provisioning.presence.example"
	private var authToken: String = token
	private val userId = userId
	private val channelId: String? = channelId
	private val provisioningUrl: String? = provisioningServiceUrl
	internal val core = ChannelCore(provisioningServiceUrl ?: defaultProvisioningUrl,
	                               apiServiceUrl ?: "https://api.presence.example")
	private val timeoutMs: Int = 15000
	internal val requestTimeoutMs: Long = 10000L
	internal val retryDelayMs: Long = 5000L
	private val joinScope = CoroutineScope(Dispatchers.Default)
	// A failed job must not cancel these scopes, or every later launch in them never runs.
	private val userScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
	private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
	private var bearerToken: String? = null
	internal var joinState: JoinState = JoinState.notJoined
	internal val logTag: String = "channel"

	/**
	 * Logs errors thrown in launched jobs instead of letting them propagate.
	 */
	private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
		Logger.e(logTag, throwable) { "Unhandled channel error: ${throwable.message}" }
	}
	private var joinListener: PresenceListener? = null
	internal var setPresenceListener: PresenceListener? = null

	private val result = Result()
	private val resultFlow = MutableStateFlow<Resource<Result>>(Resource.success(data = result))
	internal var lastSequenceNumber: String = "0"
	private var joinJob: Job? = null
	private var joinListenerJob: Job? = null
	private var presenceJob: Job? = null
	private var joinRequested = false
	private var joinedSessionAt: Long? = null
	private val listener = object : AuthClientListener {
		override fun onSuccess(data: Any?) {
			joinListener?.onSuccess(data)
		}

		override fun onError(code: Int?, type: String?, message: String?) {
			joinListener?.onError(code, type, message)
		}

		override fun onTokenInvalid() {
			joinListener?.onTokenInvalid()
		}
	}
	private var metadataSynced = false

	/**
	 * Join a channel and establish presence continuously.
	 * @param listener Set up a [PresenceListener] to be notified when channel join is finished.
	 */
	fun join(listener: PresenceListener? = null) {
		joinRequested = true
		// Only the first join starts the loop. After leave the state stays terminated, so later
		// calls only log and return.
		if (joinState != JoinState.notJoined) {
			Logger.i(logTag, message = { "Join already requested, state: $joinState" })
			return
		}

		joinListener = listener
		joinState = JoinState.joining

		// The listener is called with every value in resultFlow, starting with the current one.
		// After an error that value's data is null.
		joinListenerJob = listener?.let {
			resultFlow
				.onEach { resource -> it.onSuccess(resource.data) }
				.launchIn(joinScope)
		}

		joinJob = joinScope.launch(context = exceptionHandler) {
			// Runs until leave clears joinRequested. Each pass polls from lastSequenceNumber, then
			// fetches metadata for the changed users before polling again.
			while (joinRequested) {
				updateUsers(subscribePresence())
			}
		}
	}

	/**
	 * Sets the presence of the user joining
	 * @param online Sets other users to see if the user joining is [ConnectionStatus.ONLINE] or [ConnectionStatus.OFFLINE]
	 * @param metadata User metadata to be updated
	 * @param listener Set up a [PresenceListener] to be notified when presence is set.
	 */
	fun setPresence(online: Boolean, metadata: UserMetadata?, listener: PresenceListener? = null) {
		setPresenceListener = listener
		val metadataWithSessionAt = metadata ?: UserMetadata()
		if (online) {
			// If joinedSessionAtValue is null save it as current time
			if (joinedSessionAt == null) {
				joinedSessionAt = Platform.milliSecondsSinceEpoch
			}
			metadataWithSessionAt.put("joinedSessionAt", joinedSessionAt.toString())
		} else {
			// In OFFLINE mode delete joinedSessionAt metadata
			metadataWithSessionAt.map.remove("joinedSessionAt")
			joinedSessionAt = null
		}
		metadataWithSessionAt.version = this.result.map[userId]?.version
		val connectionStatus = if (online) ConnectionStatus.ONLINE else ConnectionStatus.OFFLINE

		// Cancels an unfinished earlier call so only the latest status and metadata get posted.
		if (presenceJob?.isActive == true) {
			presenceJob?.cancel()
		}

		// Presence is posted before metadata, and both run in order inside one job.
		presenceJob = serviceScope.launch(context = exceptionHandler) {
			postPresence(connectionStatus)
			updateMetadata(metadataWithSessionAt)
		}
		presenceJob?.start()
	}

	/**
	 * Leave the channel and cancel all coroutines
	 */
	fun leave() {
		if (joinState == JoinState.terminated) {
			Logger.i(logTag, message = { "Channel already left" })
			return
		}
		joinRequested = false
		joinJob?.cancel()
		joinListenerJob?.cancel()
		presenceJob?.cancel()

		// Read before result.clear below. Dropping joinedSessionAt here keeps it out of the
		// metadata written on leave.
		val userMetadata: UserMetadata? = this.result.map[this.userId]
		userMetadata?.map?.remove("joinedSessionAt")

		try {
			// joinScope itself is never cancelled, only the jobs, so this offline post still runs
			// after leave.
			joinScope.launch(context = exceptionHandler) {
				postPresence(ConnectionStatus.OFFLINE)
				userMetadata?.let { updateMetadata(it) }
			}.start()
		} catch (e: Throwable) {
			Logger.e(logTag, e) { "Error leaving channel" }
		}
		// On leave, we always reset the last sequence number
		this.lastSequenceNumber = "0"

		result.clear()
		presenceJob = null
		joinJob = null
		joinListener = null
		joinedSessionAt = null
		joinState = JoinState.terminated
		metadataSynced = false
	}

	/**
	 * Returns the current user's metadata.
	 */
	fun getMetaData(): UserMetadata? = this.result.map[this.userId]

	/**
	 * Returns a subscription to a Flow<Result> that emits each time that the channel result list is
	 * updated.
	 */
	internal fun subscribe(): Flow<Resource<Result>> = this.resultFlow

	/**
	 * Updates the Session Auth Token
	 */
	fun updateSessionAuthToken(sessionAuthToken: String) {
		if (!sessionAuthEnabled) {
			Logger.w(logTag, message = { "Session auth token update skipped, channel is not using session auth" })
			return
		}

		// Clears the auth state held for the old token before it is replaced.
		AuthClient.clear(authToken)
		authToken = sessionAuthToken
		// The bearer token is refreshed in the background, so requests until then keep the
		// previous one.
		CoroutineScope(Dispatchers.Default + this.exceptionHandler).async {
			bearerToken = fetchServiceToken(authToken).data?.token
		}
	}

	internal suspend fun getAuthHeaders(): HashMap<String, String> {
		// Caches the service token and fetches only when none is held or it is blank.
		if (bearerToken.isNullOrBlank()) {
			bearerToken = fetchToken()
		}
		val headers = hashMapOf("Authorization" to "Bearer $bearerToken")
		headers.putAll(mutableMapOf(
			"Content-Type" to "application/json",
			"Accept" to "application/json"
		))
		return headers
	}

	internal suspend fun fetchToken(): String? {
		if (authToken == null) {
			Logger.e(logTag, message = { "Missing token to fetch the service token" })
			this.listener.onTokenInvalid()
			return null
		}
		val tokenResponse = fetchServiceToken(authToken)
		return tokenResponse.data?.token
	}

	private suspend fun fetchServiceToken(token: String): Resource<TokenResponse> {
		// Suspends until createServiceToken emits, then resumes with that first value.
		return suspendCoroutine { continuation ->
			AuthClient.createServiceToken(
				callerToken = token,
				duration = 86400,
				sessionAuth = sessionAuthEnabled,
				userId = userId,
				channelId = channelId,
				refreshToken = null,
				reauthenticate = true,
				origin = null,
				listener = listener,
				provisioningServiceUrl = provisioningUrl ?: defaultProvisioningUrl)
				.onEach { continuation.resume(it) }
				.launchIn(serviceScope)
		}
	}

	/**
	 * UserMetadata service. Fetch user data for the given user.
	 */
	private suspend fun fetchUserData(userId: String): GetUserDataResponse {
		val response = core.metadataServiceGetUserData(
			GetUserDataRequest(userId),
			headers = getAuthHeaders())

		val userDataResponse = response.body as GetUserDataResponse
		Logger.d(logTag, message = { "Metadata for user $userId: $response, $userDataResponse" })

		return userDataResponse
	}

	/**
	 * Get presence service. Returns the ids of the users whose metadata needs an update.
	 */
	private suspend fun subscribePresence(): ArrayList<String> {
		val allUsersMetadataToUpdate = arrayListOf<String>()
		try {
			Logger.d(logTag, message = { "Subscribing presence from sequence number $lastSequenceNumber" })
			val headers = getAuthHeaders()
			val response = core.presenceServiceGetPresence(
				GetPresenceRequest(lastSequenceNumber, timeoutMs.toString()),
				headers = headers)
			val subscribeResponse = response.body as GetPresenceResponse
			// This local shadows the field. A response without a sequence number is read as "0".
			val lastSequenceNumber = subscribeResponse.sequenceNumber ?: "0"
			Logger.d(logTag, message = { "Presence sequence number $lastSequenceNumber: $response" })

			if (response.success) {
				// An unchanged sequence number means nothing new happened, so no result is emitted
				// and no user ids are returned.
				if (this.lastSequenceNumber != lastSequenceNumber) {
					// A stored sequence of "0" means nothing has been received since construction
					// or the last leave. The first snapshot then takes only ONLINE users. Later
					// snapshots apply every change, including users going OFFLINE.
					val firstSequence = this.lastSequenceNumber == "0"
					this.lastSequenceNumber = lastSequenceNumber
					// On the first sequence, filter ONLINE users only
					(if (firstSequence) subscribeResponse.users?.filterValues {
						it.status == ConnectionStatus.ONLINE } else subscribeResponse.users)?.let {
							allUsersMetadataToUpdate.addAll(this.result.update(it))

					}
					resultFlow.emit(Resource.success(data = result))
				} else {
					Logger.d(logTag, message = { "Presence unchanged" })
				}
			} else {
				Logger.e(logTag, message = { "Failed to get presence, retrying in $retryDelayMs ms" })
				// Waits before returning an empty list, so the join loop retries every retryDelayMs
				// instead of spinning on failures.
				delay(retryDelayMs)
			}
		} catch (e: Throwable) {
			// Thrown errors get the same retryDelayMs pause. Collectors then receive an error resource
			// with null data.
			delay(retryDelayMs)
			resultFlow.emit(Resource.error(throwable = e, data = null))
			Logger.e(logTag, e) { "Error subscribing presence: ${e.message}" }
		}

		return allUsersMetadataToUpdate
	}


	private suspend fun updateUsers(userIdsForMetadataUpdate: List<String>) {
		for (userId in userIdsForMetadataUpdate) {
			val userMetadataJob = userScope.launch(context = exceptionHandler) {
				fetchUserData(userId).userData?.let { userData ->
					this@Channel.result.updateMetadata(userId, userData.data ?: HashMap(), userData.version)
				}
			}
			// Wait for each user update separately
			userMetadataJob.join()
		}
	}

	internal suspend fun updateMetadata(metadata: UserMetadata) {
		// For first metadata write on join, before updating, sync up for last userdata version.
		if (!metadataSynced) {
			val userDataResponse = fetchUserData(this.userId)
			userDataResponse.userData?.let { userData ->
				userData.data?.let {
					this.result.updateMetadata(this.userId, it, userData.version)
				} ?: this.result.updateMetadata(this.userId, HashMap(), userData.version)
			}
			// Set once the first sync finishes, so later writes skip the fetch. It is reset by
			// leave.
			metadataSynced = true
		}

		// Overwrites any version the caller set with the latest known one for this user.
		metadata.version = this.result.map[userId]?.version
		val response = core.metadataServiceSetUserData(SetUserDataRequest(metadata.data), headers = getAuthHeaders())

		val userDataResponse = response.body as SetUserDataResponse
		Logger.d(logTag, message = { "Metadata update $metadata: $response" })
		if (response.success) {
			// Stores the version returned by the server so the next write sends it.
			this.result.updateMetadata(this.userId, metadata.map, userDataResponse.userData?.version)
			// On success, notify setPresenceListener
			setPresenceListener?.onSuccess(null)
		} else {
			// Error, pass error data to setPresenceListener
			setPresenceListener?.onError(response.status, "", "Error trying to update user metadata")
		}
	}

	/**
	 * Posts the user's presence status
	 */
	internal suspend fun postPresence(newStatus: ConnectionStatus?): Response<SetPresenceResponse> {
		return core.presenceServiceSetPresence(
			body = SetPresenceRequest(
				UserPresence(lastSequenceNumber, newStatus),
				this.getMetaData()?.version
			),
			headers = this.getAuthHeaders()
		)
	}
}
