/*
 * Lists the message kinds; each constant name is stored unchanged as a record's type string.
 */
package com.alvovia.dropletsdk.Model

enum class MessageType {
    text,
    image,
    location,
    video
}
