package au.com.melmeren.application.model

enum class Proximity { Immediate, Near, Far, Unknown }
