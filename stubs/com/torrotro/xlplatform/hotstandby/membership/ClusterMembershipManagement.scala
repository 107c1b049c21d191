/*
 * Stand-in for the platform's cluster membership, which cannot be had: each node registers its
 * Akka address in a shared store and renews it; the addresses still alive there are the seeds
 * that a starting node joins.
 */
package com.torrotro.xlplatform.hotstandby.membership

import akka.actor.Address
import akka.cluster.Cluster

import scala.concurrent.{ExecutionContext, Future}

trait ClusterMembershipManagement {

  /** Whether a failure at the start stops the node rather than being retried. */
  def failFast: Boolean

  /** Prepares the store. */
  def createManagementInfra()(implicit executionContext: ExecutionContext): Future[ClusterMembershipManagement.Result]

  /** Registers this node, or renews its registration. */
  def heartbeat(cluster: Cluster)(implicit executionContext: ExecutionContext): Future[ClusterMembershipManagement.Result]

  /** The registrations of this node's actor system that are still alive, as Data. */
  def listActiveSeeds(cluster: Cluster, executionContext: ExecutionContext): Future[ClusterMembershipManagement.Result]
}

object ClusterMembershipManagement {
  sealed trait Result
  case object Success extends Result
  case class Failure(msg: String) extends Result
  case class Data(seeds: Seq[Seed]) extends Result

  case class Seed(address: Address)
}
