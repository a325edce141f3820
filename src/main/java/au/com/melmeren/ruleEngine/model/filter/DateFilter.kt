package au.com.melmeren.ruleEngine.model.filter

import java.util.Date

/**
 * DateFilter is an abstraction of [CriterionFilter] for filters that filters based on [Date]s
 */
abstract class DateFilter(filterType: String,
                          criterionProviderKey: String)
    : CriterionFilter<Date>(filterType = filterType,
 criterionProviderKey = criterionProviderKey)
