package au.com.melmeren.ruleEngine.model.action

/**
 * Rules hold their actions under this name; it is BaseAction itself, so the BaseAction
 * polymorphic adapter reads them.
 */
typealias ManageableAction = BaseAction
