package com.fenvolia.taskerm.action.variable

// Simple joins each row's elements with the joiner; Formatted fills the format with them
enum class MergeType { Simple, Formatted }

class JoinArraysInput(
    var namesArray: List<String>? = null,
    var outputArrayName: String? = null,
    var mergeType: MergeType? = null,
    var joiner: String? = null,
    var format: String? = null,
    var outputArrayJoiner: String? = null
)
