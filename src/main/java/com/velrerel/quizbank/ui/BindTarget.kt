/*
 * Enumerates two bind targets, Phone then Wechat, with no other members.
 */
package com.velrerel.quizbank.ui

enum class BindTarget {
  Phone,
  Wechat,
}
