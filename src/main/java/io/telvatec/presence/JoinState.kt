/*
 * States of a channel's join; ChannelTest expects terminated after leave.
 */
package io.telvatec.presence

internal enum class JoinState {
    notJoined,
    joining,
    terminated
}
