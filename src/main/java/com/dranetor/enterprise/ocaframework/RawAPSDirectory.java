/*
 * Looks up server entries for a ServerSpec by querying the system objects of a CMS through a CORBA
 * InfoStore stub, and returns them as property bags. find builds one SELECT over CI_SYSTEMOBJECTS
 * from the spec's kind, name, service name and operator, and runs it through doQuery. doQuery
 * fetches the results in batches and has unpackToBag turn each wire object into a bag. find then
 * enriches every bag: group membership resolved by the recursive buildServerGroupInfo sets
 * GROUP_ID, membership in an exclusive group sets SI_EXCLUSIVE, and for kind "" or "aps" the
 * cluster name is copied in from a separate info object. The stub is obtained for each call and
 * freed in find's finally block.
 */
package com.dranetor.enterprise.ocaframework;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.dranetor.celib.collections.EmptyCollections;
import com.dranetor.celib.parser.Operator;
import com.dranetor.celib.parser.RelationalOperator;
import com.dranetor.celib.properties.IBagUnpacker;
import com.dranetor.celib.properties.PropertyArrayHelper;
import com.dranetor.celib.properties.PropertyBag;
import com.dranetor.enterprise.ocaframework.idl.OCA.OCAi.InfoObjectWireIteratorEx3;
import com.dranetor.enterprise.ocaframework.idl.OCA.OCAi.InfoObjectWireIteratorEx3Holder;
import com.dranetor.enterprise.ocaframework.idl.OCA.OCAi.InfoStoreEx3;
import com.dranetor.enterprise.ocaframework.idl.OCA.OCAi.InfoStoreEx3Helper;
import com.dranetor.enterprise.ocaframework.idl.OCA.OCAi.InfoWireObjects3Holder;
import com.dranetor.enterprise.ocaframework.idl.OCA.OCAi.info_wire_ob3;
import com.dranetor.enterprise.ocaframework.idl.OCA.oca_abuse;
import com.dranetor.thirdparty.org.omg.CORBA.BooleanHolder;
import com.dranetor.thirdparty.org.omg.CORBA.SystemException;
import com.sap.tracelog.DevTrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Finds servers by querying the system objects of a CMS directly.
 */
public class RawAPSDirectory implements IDirectory
{
    private static final ILogger LOG = LoggerManager.getLogger("com.dranetor.enterprise.ocaframework.RawAPSDirectory");
    /**
     * SI_ID of the object that find reads SI_CLUSTER_NAME from; for kind "" or "aps" it is OR-ed
     * into the query and removed from the results before they are returned.
     */
    private static final int CLUSTER_INFO_OBJID = 4;


    /* (non-Javadoc)
     * @see com.dranetor.enterprise.ocaframework.IDirectory#find(
     * 	com.dranetor.enterprise.ocaframework.ServerSpec, java.lang.String, java.lang.String, int)
     */
    @Override
    public IPropertyBag[] find(ServerSpec spec, String uri, String queryIDsString,
            int mode) throws OCAFrameworkException
    {

        String svr = spec.getAPS();
        String targetSearchName = spec.getName();
        String kind = spec.getKind();
        String cluster = spec.getCluster();
        String serviceName = spec.getServiceName();

        Operator operator = spec.getOperator();
        InfoStoreEx3 stub = null;
        // Stays null until doQuery runs; doQuery returns null instead of an empty list when
        // nothing matches, so every check below tests for both.
        List props = null;
        // Remains this empty set when group mode is 0, so the marking loop near the end then sets
        // GROUP_ID to 0 on every bag.
        Set groupMembers = EmptyCollections.SET;
        
        try
        {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Directory.find() - svr = " + svr
                            + " target = " + targetSearchName + " uri = "
                            + uri);
            }

            // Gets the InfoStore object for the APS named by the spec; a null result ends the
            // lookup with an empty array rather than an exception.
            com.dranetor.thirdparty.org.omg.CORBA.Object obj = ServiceMgrFactory.getServiceMgr()
                    .getUnmanagedService("InfoStore",
                            new ServerSpec(svr, "aps", svr, cluster), "osca:iiop://;S2SDSCVRY=true");
            if (obj == null) {
                return new IPropertyBag[0];
            }
            stub = InfoStoreEx3Helper.narrow(obj);
            LOG.assertNotNull(stub, "stub is null.");
            // A nonzero group mode expands the spec's group ids to their member entries, following
            // subgroups; the fresh HashSet is the visited-id history for the recursion.
            if(spec.getGroupMode() != 0)
            {
                List groupIDs = new ArrayList(spec.getGroups());
                groupMembers = new HashSet(buildServerGroupInfo(groupIDs, stub, new HashSet()));

            }

            StringBuffer condition = new StringBuffer();
            StringBuffer condition_service = new StringBuffer();
                        
            // For kind "" or "aps" the info object with SI_ID 4 is fetched in the same query, and
            // SI_CLUSTER_NAME is added to the selected properties so that object carries it.
            if ("".equals(kind) || "aps".equals(kind)) {
                // If kind is "aps", we would like to get 
                // 1) the servers of 'kind'.
                // 2) the cluster name to which the APS belongs.
                queryIDsString += ", SI_CLUSTER_NAME";
                // prepare to query cluster info object
                condition.append("(SI_ID=");
                condition.append(CLUSTER_INFO_OBJID);
                condition.append(") OR ");
            }
            // The parenthesis opened here closes after the name filter, so the kind and name
            // filters apply only to the SI_PARENTID branch and never to the SI_ID branch; for
            // example, kind "aps", name "X" and mode 0 give "(SI_ID=4) OR (SI_PARENTID=16 AND
            // SI_SERVER_KIND = 'aps' AND SI_NAME = 'X')".
            condition.append("(SI_PARENTID=16");

            // "" and "INVALID" both add no kind filter, but only "" also pulls in the cluster info
            // object above.
            if (!kind.equals("") && !kind.equals("INVALID"))
            {
                condition.append(" AND SI_SERVER_KIND = '");
                condition.append(kind);
                condition.append("'");            
                // The service filter goes into its own buffer so that the retry below can run the
                // same condition without it.
                if("pjs".equals(kind) && (serviceName != null && !serviceName.equals("")))
                {
                    serviceName = ServiceNames.ocaAdapterToServiceName(serviceName);
                    condition_service.append(" AND CHILDREN(\"SI_NAME='service-server'\", \"SI_NAME='");
                    condition_service.append(serviceName);
                    condition_service.append("'\")");
                    
                    // Only an operator of type 1 whose value is "=" adds a property equality; any
                    // other operator is left out of the query.
                    if(operator != null && operator.getType() == 1 && operator.getValue().equals("="))
                    {
                        String propName = (String)((RelationalOperator)operator).getLeftArgument();
                        String value =  (String)((RelationalOperator)operator).getRightArgument();
                        condition_service.append(" AND "+propName+" = '"+value+"'");
                    }
                }
                
            }

            if (!targetSearchName.equals(""))
            {
                // Mode 0 matches the name exactly; any other mode uses "like" with the name as
                // given, so any wildcards come from the caller.
                if (mode == 0)
                {
                    condition.append(" AND SI_NAME = '");
                    condition.append(targetSearchName);
                    condition.append("'");
                }
                else
                {
                    condition.append(" AND SI_NAME like '");
                    condition.append(targetSearchName);
                    condition.append("'");
                }
            }

            condition.append(')');


            // build query to search for specified processes
            StringBuffer query = new StringBuffer();
            query.append("SELECT ");
            query.append(queryIDsString);
            query.append(" FROM CI_SYSTEMOBJECTS WHERE ");
            // The service filter sits outside the closing parenthesis; it is only filled for kind
            // "pjs", where the SI_ID branch is absent, so it applies to the whole condition.
            query.append(condition.toString()).append(condition_service.toString());
            query.append(" ORDER BY SI_NAME ASC");


            //search CMS
            props = doQuery(stub, query.toString());
            // An empty result is retried only for a "pjs" search by service name with no server
            // name; every other empty result throws NotFoundInDirectory.
            if(props == null || props.size() == 0)
            {
                // Nothing found for a PJS searched by service name only:
                // retry the query without the service filter.
                if ("pjs".equals(kind) && serviceName != null && !serviceName.isEmpty()
                        && (targetSearchName == null || targetSearchName.isEmpty())) {
                
                    query = new StringBuffer();
                    query.append("SELECT ");
                    query.append(queryIDsString);
                    query.append(" FROM CI_SYSTEMOBJECTS WHERE ");
                    query.append(condition.toString());
                    query.append(" ORDER BY SI_NAME ASC");
                    
                    
                    // The retry drops only the service filter; if it finds servers, an error trace
                    // is written and those unfiltered servers are what find returns.
                    props = doQuery(stub, query.toString());
                    if(props == null || props.size() == 0)
                    {
                        throw new OCAFrameworkException.NotFoundInDirectory(targetSearchName, null);
                    }
                    else
                    {
                        //failover 
                        String msg = String.format("Service with name %s not found in CMS, "
                                + "failover without filter on service was required ! (spec=%s)", 
                                serviceName, spec.toString());
                        DevTrace.Error(msg);
                    }
                    
                } else {
                    throw new OCAFrameworkException.NotFoundInDirectory(targetSearchName, null);
                }
            }

            // Stays null when no found server lists any group, and the loop near the end then
            // marks every bag non-exclusive.
            List <Integer> exServers = null;

            // The set removes duplicate group ids shared by several servers before the IN list is
            // built.
            Set<Integer> groupMembersList = new HashSet<Integer>();
            StringBuffer sgids = new StringBuffer();

            // collect the ids of the server groups the found servers belong to
            Iterator itr = props.iterator();
            while(itr.hasNext())
            {
                PropertyBag bag = (PropertyBag)itr.next();

                PropertyBag serverGrps = bag.getPropertyBag(PropertyIDs.SI_SERVERGROUPS);
                if(serverGrps != null)
                {
                    groupMembersList.addAll(new PropertyArrayHelper(serverGrps, PropertyIDs.SI_TOTAL));
                }
            }

            for(Integer id : groupMembersList)
            {
                sgids.append(id);
                sgids.append(",");
            }

            if(sgids.length() > 0)
            {
                exServers = new ArrayList<Integer>();
                String ids = sgids.toString();
                // Drops the trailing comma; for example, ids {3, 7} give "3,7," and then "3,7", in
                // HashSet iteration order.
                ids = ids.substring(0, ids.length() - 1);

                // One query fetches the member server ids and the exclusive flag of every group
                // the found servers belong to.
                String query1 = "SELECT SI_ID, SI_SERVERS, SI_EXCLUSIVE FROM "
                    + "CI_SYSTEMOBJECTS WHERE SI_OBTYPE = 17 AND" + " SI_ID" + " in (" + ids + ") ORDER BY SI_ID ASC";


                List serverGrpProps = doQuery(stub, query1);
                if (serverGrpProps == null)
                {
                    // doQuery returns null when no group is found
                    serverGrpProps = new ArrayList();
                }

                Iterator itr1 = serverGrpProps.iterator();
                while(itr1.hasNext())
                {
                    PropertyBag bag = (PropertyBag)itr1.next();
                    boolean isExclusive = bag.getBoolean(PropertyIDs.SI_EXCLUSIVE);
                    // Only exclusive groups add their SI_SERVERS ids, so a server is flagged
                    // exclusive if any one of its groups is exclusive.
                    if(isExclusive)
                    {

                        PropertyBag serverGrpBag = bag.getPropertyBag(PropertyIDs.SI_SERVERS);
                        if(serverGrpBag != null)
                        {
                            exServers.addAll(new PropertyArrayHelper(serverGrpBag, PropertyIDs.SI_TOTAL));
                        }
                    }
                }
            }

            // If kind is "aps", we would like to get
            // 1) the servers of 'kind'.
            // 2) the cluster name to which the APS belongs.
            // Here we get cluster name property and
            // set it to all APS server objects.
            if ("".equals(kind) || "aps".equals(kind)) {
                // seach the info object that contains cluster name
                Iterator iter = props.iterator();
                String clusterName = null;
                PropertyBag bag;
                while (iter.hasNext()) {
                    bag = (PropertyBag) iter.next();
                    // The SI_ID compared here is the uid written by unpackToBag; the info object
                    // is removed through the iterator so it is not returned as a server.
                    if (bag.getInt(PropertyIDs.SI_ID) == CLUSTER_INFO_OBJID) {
                        clusterName = bag.getString(PropertyIDs.SI_CLUSTER_NAME);
                        iter.remove();
                        break;
                    }
                }
            
            	// If the cluster name or the server objects cannot be found,
            	// throw NotFoundInDirectory exception.
	            if (clusterName == null || props.size() == 0) {
	            	throw new OCAFrameworkException.NotFoundInDirectory(targetSearchName, null);
	            }
	
	            // Set the cluster name to APS server objects.
	            iter = props.iterator();
	            while (iter.hasNext()) {
	                bag = (PropertyBag) iter.next();
	                // Every remaining bag gets the cluster name with an '@' prefix; for example,
	                // cluster "c1" becomes "@c1".
	                bag.setProperty(PropertyIDs.SI_CLUSTER_NAME, '@' + clusterName);
	            }

            }
            
            {



                //now mark the group id

                Iterator itr3 = props.iterator();
                while(itr3.hasNext())
                {
                    PropertyBag bag = (PropertyBag)itr3.next();
                    String name = bag.getString(PropertyIDs.SI_NAME);
                    // Group membership is checked by the server's SI_NAME against the entries
                    // collected from SI_GROUP_MEMBERS.
                    if(groupMembers.contains(name))
                    {

                        PropertyBag serverGrps = bag.getPropertyBag(PropertyIDs.SI_SERVERGROUPS);
                        if(serverGrps != null)
                        {
                            // A server that lists its own groups gets the spec's group list as
                            // GROUP_ID; one without SI_SERVERGROUPS gets the spec's single group
                            // instead.
                            PropertyArrayHelper arrayHelper = new PropertyArrayHelper(serverGrps, PropertyIDs.SI_TOTAL);
                            arrayHelper.addAll(spec.getGroups());
                            bag.setProperty(PropertyIDs.GROUP_ID, spec.getGroups());
                        }
                        else
                        {
                            bag.setProperty(PropertyIDs.GROUP_ID, spec.getGroup());
                        }
                    }
                    else
                    {
                        bag.setProperty(PropertyIDs.GROUP_ID, 0);
                    }

                    // SI_EXCLUSIVE is overwritten on every bag, so any value carried over from the
                    // query is replaced.
                    int id = bag.getInt(PropertyIDs.SI_ID);
                    if(exServers != null && exServers.contains(id))
                    {
                        bag.setProperty(PropertyIDs.SI_EXCLUSIVE, true);
                    }
                    else
                    {
                        bag.setProperty(PropertyIDs.SI_EXCLUSIVE, false);
                    }
                }
            }


            // The array keeps the SI_NAME order the query asked for, minus the removed cluster
            // info object.
            return (IPropertyBag[]) props.toArray(new IPropertyBag[props.size()]);
        }
        catch (oca_abuse abuse)
        {
            // Only CORBA failures are mapped here; NotFoundInDirectory thrown above passes through
            // unchanged.
            LOG.warn("find(): server error", abuse);
            throw new OCAFrameworkException.ServerError(svr, abuse);
        }
        catch(SystemException e)
        {
            LOG.warn("find(): communication error", e);
            throw new OCAFrameworkException.CommunicationError(svr, e);
        }
        finally
        {
            // Runs on every path once narrowing has succeeded; a failed free is only logged, so it
            // neither replaces the exception in flight nor blocks the result.
            if(stub != null)
            {
                try
                {
                    stub.free();
                }
                catch (SystemException e)
                {
                    LOG.warn("find(): failed to release resource", e);
                }
            }
        }
    }

    /**
     * Returns the member entries of the given groups and, recursively, of their subgroups, with
     * duplicates possible when a member is in several groups. history holds every id already
     * queried, so each id is queried at most once and cycles end; for example, group 5 with
     * subgroup 6, whose subgroup is 5, queries 5, then 6, then stops. When every given id is
     * already in history, no query runs and an empty collection is returned.
     */
    private Collection buildServerGroupInfo(Collection groups, InfoStoreEx3 stub,
            Collection history) throws oca_abuse,
            OCAFrameworkException.ServerGroupNotFound
    {
        Collection memberList = new ArrayList();
        StringBuffer idsBuf = new StringBuffer();
        Iterator iterator = groups.iterator();
        while (iterator.hasNext())
        {
            Integer id = (Integer) iterator.next();
            if (!history.contains(id))
            {
                idsBuf.append(id);
                idsBuf.append(',');
                history.add(id);
            }
        }
        if (idsBuf.length() > 0)
        {
            String queryIDs = idsBuf.substring(0, idsBuf.length() - 1);
            StringBuffer groupQuery = new StringBuffer(
                    "SELECT SI_ID, SI_GROUP_MEMBERS, SI_SUBGROUPS FROM "
                            + "CI_SYSTEMOBJECTS WHERE SI_OBTYPE = 17 " + "AND SI_ID in (");
            groupQuery.append(queryIDs);
            groupQuery.append(')');
            groupQuery.append(" ORDER BY SI_ID ASC");

            List groupProps = doQuery(stub, groupQuery.toString());
            // Thrown when none of the new ids match a group object; the exception carries the
            // comma list, for example "5,6".
            if (groupProps == null || groupProps.size() == 0)
            {
                throw new OCAFrameworkException.ServerGroupNotFound(queryIDs, "", null);
            }

            Collection subGroups = new ArrayList();
            Iterator iterator1 = groupProps.iterator();
            while (iterator1.hasNext())
            {
                PropertyBag serverGroupInfo = (PropertyBag) iterator1.next();
                PropertyBag membersInfo = serverGroupInfo
                        .getPropertyBag(PropertyIDs.SI_GROUP_MEMBERS);
                PropertyBag subGroupsInfo = serverGroupInfo.getPropertyBag(PropertyIDs.SI_SUBGROUPS);
                if (membersInfo != null)
                {
                    List groupMembersList = new PropertyArrayHelper(membersInfo,
                            PropertyIDs.SI_TOTAL);
                    memberList.addAll(groupMembersList);
                }
                if (subGroupsInfo != null)
                {
                    List subGroupMembersList = new PropertyArrayHelper(subGroupsInfo,
                            PropertyIDs.SI_TOTAL);
                    subGroups.addAll(subGroupMembersList);
                }
            }
            if (subGroups.size() != 0)
            {
                memberList.addAll(buildServerGroupInfo(subGroups, stub, history));
            }
        }
        return memberList;
    }


    /**
     * Runs one query and returns a bag for each result object with a nonzero uid, or null when the
     * first batch is empty. If the stub hands back an iterator, further batches are fetched with
     * the same size until moreData turns false, and all of them are added to one list. The
     * iterator is freed in finally whether the fetching succeeds or throws.
     */
    protected List doQuery(InfoStoreEx3 stub, String query) throws oca_abuse
    {

        InfoWireObjects3Holder out = new InfoWireObjects3Holder();
        InfoObjectWireIteratorEx3Holder itrHolder = new InfoObjectWireIteratorEx3Holder();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Directory.doQuery() - query = " + query);
        }

        List result = null;
        try
        {
            stub.queryEx3(1400, 0, query, out, itrHolder);

            //nothing found in this APS
            if (out.value.length == 0)
            {
                // Returns null, not an empty list; the finally block still frees any iterator that
                // came back with the empty batch.
                return result;
            }

            // go thru the set and create wrappers for them
            InfoObjectWireIteratorEx3 itr = itrHolder.value;
            result = new ArrayList();
            // One unpacker serves every object, because initialize points it at each object's
            // property bag before that bag is unpacked.
            IBagUnpacker clsUnpacker = new WireOb3Unpacker();
            unpackToBag(out.value, clsUnpacker, result);
            if (itr != null)
            {
                BooleanHolder moreData = new BooleanHolder();
                do
                {
                    itr.getNextBatchEx3(1400, out, moreData);
                    unpackToBag(out.value, clsUnpacker, result);
                }
                while (moreData.value);
            }
        }
        finally
        {
            if (itrHolder.value != null)
            {
                itrHolder.value.free();
            }
        }
        return result;
    }


    /**
     * Auxillary method to unpack the wire ob 3 structure we get
     * back from the CMS.
     * @param objects - the array of wire objects
     * @param unpacker - the unpacking visitor object
     * @param props - the list to append the unpacked prop bag to
     */
    private void unpackToBag(final info_wire_ob3[] objects, final IBagUnpacker unpacker, final List props)
    {
        for (int i = 0; i < objects.length; i++)
        {
            info_wire_ob3 obj = objects[i];
            // Objects with uid 0 are skipped and produce no bag.
            if (obj.uid != 0)
            {
                PropertyBag newBag = new FrameworkPropertyBag();
                unpacker.initialize(objects[i].propBag);
                newBag.unpack(unpacker);
                // The wire object's name and uid overwrite SI_NAME and SI_ID, and these are the
                // values find matches and filters on.
                newBag.setProperty(PropertyIDs.SI_NAME, objects[i].name);
                newBag.setProperty(PropertyIDs.SI_ID, new Integer(objects[i].uid));
                props.add(newBag);
            }
        }
    }
}
