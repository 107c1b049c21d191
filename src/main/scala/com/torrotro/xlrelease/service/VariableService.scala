/*
 * Hands the read of the global variables to Variables unchanged.
 */
package com.torrotro.xlrelease.service

import com.torrotro.xlrelease.domain.variables.GlobalVariables
import com.torrotro.xlrelease.repository.Variables
import org.springframework.stereotype.Service

/**
 * The variables for the readers of releases.
 */
@Service
class VariableService(variables: Variables) {

  def findGlobalVariablesOrEmpty(): GlobalVariables = variables.findGlobalVariablesOrEmpty()
}
